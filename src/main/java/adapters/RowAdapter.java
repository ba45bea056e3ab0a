package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * What the older pages' list adapters share: the rows' items (position is the id) and the
 * inflater their rows are drawn with. Subclasses only build the row in getView.
 */
public abstract class RowAdapter extends BaseAdapter {
    public ArrayList items;
    public LayoutInflater inflater;

    /** Items and inflater are set later (by the subclass or the caller). */
    protected RowAdapter() {
    }

    protected RowAdapter(ArrayList items) {
        this.items = items;
    }

    protected RowAdapter(Context context, ArrayList items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
