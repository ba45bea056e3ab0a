package app.audio.recording;

/**
 * Keeps the list view it serves. No click handling is written here.
 */
public class ItemClickAdapter implements ItemListView.ItemListListener.ItemClickListener {
    public final ItemListView pagelist;

    public ItemClickAdapter(ItemListView pagelist) {
        this.pagelist = pagelist;
    }
}
