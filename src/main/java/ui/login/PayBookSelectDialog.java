/*
 * Builds a modal dialog that lists a user's paid records from a JSON array of rows and lets them
 * pick one to reopen a book. The constructor parses each row into a PayRecord and keeps only rows
 * with a positive id and user id. When any rows survive, it wires the list to PayRecordAdapter and
 * BookItemClickListener; show() must be called afterwards to attach the view and display it. A row
 * click updates the shared checked flags and selectedRecord. The login button then reads
 * selectedRecord, works out whether its end day is still ahead, and hands it to the registered
 * MainActivity.
 */
package ui.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.xgntbkt.MainActivity;
import com.brineria.xgntbkt.MainApp;
import com.brineria.xgntbkt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class PayBookSelectDialog {
    public Context context;
    public LayoutInflater inflater;
    public Dialog dialog;
    public View view;

    public PayRecordAdapter adapter;
    /**
     * Shared with the adapter and the click listener; filled once in the constructor, after which
     * only the checked flags change.
     */
    public ArrayList<PayRecord> records;
    /**
     * Stays null until a row passes the device check in BookItemClickListener, and the login
     * button refuses to proceed while it is null.
     */
    public PayRecord selectedRecord;
    /**
     * False when no row survived parsing; the list is then never populated, so the login button
     * can only show the failure toast.
     */
    public boolean hasRecords;

    @SuppressLint("InflateParams")
    public PayBookSelectDialog(Context activity, JSONArray jsonArray) {
        this.context = activity;
        this.dialog = new Dialog(activity, R.style.DialogTools);
        inflater = LayoutInflater.from(activity);
        // Inflated without a parent; the view becomes the window content only when show() calls
        // setContentView.
        this.view = inflater.inflate(R.layout.dialog_selectuser, null);
        selectedRecord = null;

        Button buLogin = (Button) view.findViewById(R.id.btLogin);
        buLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The else branch covers both an empty record list and no pick yet: a toast is
                // shown and the dialog is still dismissed below.
                if(hasRecords && selectedRecord != null) {
                    // MainActivity is looked up by its class-name key in MainApp.activities; if it
                    // is absent, nothing opens but the dialog still closes.
                    MainActivity mainActivity = (MainActivity)MainApp.activities.get("com.brineria.xgntbkt.MainActivity");
                    if(mainActivity != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date date = null;
                        try {
                            // day holds either the date-only form or the raw over_date text, so
                            // the date-only pattern is tried first and the full timestamp pattern
                            // only if that throws.
                            date = dateFormat.parse(selectedRecord.day);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if(date == null) {
                            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                date = dateFormat.parse(selectedRecord.day);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // Valid only while the end date lies in the future
                        boolean isValid = false;
                        // A day with no parsable form leaves date null, so isValid stays false and
                        // the book still opens, just flagged as not valid.
                        if (date != null) {
                            Date now = new Date();
                            // A date-only parse yields midnight at the start of that day in the
                            // default time zone, so a record ending today already counts as
                            // expired.
                            isValid = (date.getTime() > now.getTime());
                        }
                        mainActivity.openBook(selectedRecord.userId,selectedRecord.type,selectedRecord.bookName,selectedRecord.grade,isValid);
                    }
                }
                else{
                    Toast.makeText(context, "您没有选择付费记录，登录失败。", Toast.LENGTH_LONG).show();
                }
                // Runs after both branches, so any press on the login button closes the dialog.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        Button buCancel = (Button) this.view.findViewById(R.id.btCancel);
        buCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        this.records = new ArrayList<>();
        if (jsonArray != null) {
            // Column layout per row: 0 id, 1 user id, 2 book type, 3 name, 4 grade, 5 over date, 6
            // owner id, 7 device count; missing numbers read as 0 and missing strings as "".
            int id, user_id, book_type;
            String book_name, book_grade, over_date, owner_id;
            int device_count;
            for (int i=0; i<jsonArray.length(); i++) {
                JSONArray item = jsonArray.optJSONArray(i);

                id = item.optInt(0,0);
                user_id = item.optInt(1,0);
                book_type = item.optInt(2,0);
                book_name = item.optString(3,"");
                book_grade = item.optString(4,"");
                over_date = item.optString(5,"");
                owner_id = item.optString(6,"");
                device_count = item.optInt(7,0);

                String endDate = "";
                // Rows whose id or user id is 0 or below, including rows lacking those columns,
                // are dropped.
                if(id > 0 && user_id > 0) {
                    // over_date is parsed as a full timestamp and reformatted to its yyyy-MM-dd
                    // part for display; a parse failure leaves endDate empty and the raw text is
                    // stored instead.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    try {
                        Date date = dateFormat.parse(over_date);
                        if(date != null) {
                            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            endDate = dateFormat.format(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    PayRecord record = new PayRecord();
                    record.userId = user_id;
                    record.type = book_type;
                    record.bookName = book_name;
                    record.grade = book_grade;
                    if(TextUtils.isEmpty(endDate)) {
                        record.day = over_date;
                    }
                    else {
                        record.day = endDate;
                    }
                    record.deviceCount = device_count;
                    record.ownerId = owner_id;
                    this.records.add(record);
                }
            }
        }

        boolean result = true;
        // With no records, the title shows a no-records message and hasRecords becomes false.
        if(this.records.size() <= 0) {
            TextView tvTitle = (TextView) this.view.findViewById(R.id.tvTitle);
            tvTitle.setText("您没有付费记录，无需重新登录。");
            result = false;
        }
        hasRecords = result;

        if(hasRecords){
            ListView lvBooks = (ListView) this.view.findViewById(R.id.lvPayBook);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View headerView = inflater.inflate(R.layout.item_paydata_head, null);
            // The header is added as non-selectable and shifts every row position by one, which
            // BookItemClickListener undoes.
            lvBooks.addHeaderView(headerView, null, false);

            // The adapter receives the same list reference, so checked flags set by the listener
            // appear after notifyDataSetChanged.
            this.adapter = new PayRecordAdapter(this.records);
            lvBooks.setAdapter(this.adapter);
            lvBooks.setOnItemClickListener(new BookItemClickListener());
        }
    }

    public void show(){
        // If getWindow() returns null, nothing is shown.
        if (this.dialog != null && this.dialog.getWindow() != null){
            this.dialog.getWindow().setContentView(this.view);
            // The width is 0.9 of MainApp.screenWidth and the height is 0.6 of MainApp.screenHeight.
            this.dialog.getWindow().setLayout((int)(MainApp.screenWidth*0.9), (int)(MainApp.screenHeight*0.6));
            // Non-cancelable, so the back key and outside taps do nothing; only the two buttons
            // dismiss.
            this.dialog.setCancelable(false);
            this.dialog.getWindow().setDimAmount(0.7f);
            this.dialog.show();
        }
    }

    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the list header
            int itemIndex = position-1;
            // With three records, positions 1 to 3 map to indices 0 to 2; the header at position 0
            // gives -1 and is ignored.
            if(itemIndex < records.size() && itemIndex >= 0) {
                PayRecord clicked = records.get(itemIndex);
                // Records used on too many devices may only be chosen on the owning device
                if(clicked.deviceCount >= 2 && !MainApp.deviceId.equals(clicked.ownerId)){
                    // A deviceCount of 2 or more combined with an ownerId different from
                    // MainApp.deviceId gets this toast, and the current selection is left
                    // unchanged; a deviceCount of 1 is always selectable.
                    Toast.makeText(context, "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                }
                else {
                    // Clearing every flag before setting the clicked one keeps at most one row
                    // checked.
                    for (int i = 0; i < records.size(); i++) {
                        records.get(i).checked = false;
                    }
                    clicked.checked = true;
                    selectedRecord = clicked;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Renders each PayRecord into an item_paydata row and caches the row's views in a ViewHolder
     * stored as the view tag.
     */
    public class PayRecordAdapter extends BaseAdapter {
        public final ArrayList<PayRecord> records;
        public int selectedPosition;

        public PayRecordAdapter(ArrayList<PayRecord> records) {
            this.selectedPosition = -1;
            this.records = records;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public RadioButton selectRadio;
            public TextView bookNameText;
            public TextView dayText;
            public TextView gradeText;
            public TextView userIdText;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                // Uses the dialog's inflater field and inflates against the list without
                // attaching, as the adapter contract requires.
                view = inflater.inflate(R.layout.item_paydata, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.selectRadio = (RadioButton) view.findViewById(R.id.rbSelect);
                viewHolder.bookNameText = (TextView) view.findViewById(R.id.tvBookName);
                viewHolder.dayText = (TextView) view.findViewById(R.id.tvDay);
                viewHolder.gradeText = (TextView) view.findViewById(R.id.tvGrade);
                viewHolder.userIdText = (TextView) view.findViewById(R.id.tvUserID);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (selectedPosition == position) {
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                view.setBackgroundResource(0);
            }

            PayRecord record = records.get(position);
            // The radio mirrors record.checked, which only the item click listener sets, so
            // selection follows row clicks.
            viewHolder.selectRadio.setChecked(record.checked);
            // Applies the same device rule as the click listener to show blocked rows with a
            // disabled radio.
            if(record.deviceCount >= 2 && !MainApp.deviceId.equals(record.ownerId)){
                viewHolder.selectRadio.setEnabled(false);
            }
            viewHolder.userIdText.setText(String.valueOf(record.userId));
            viewHolder.gradeText.setText(record.grade);
            viewHolder.dayText.setText(record.day);
            viewHolder.bookNameText.setText(record.bookName);

            return view;
        }

    }

    /**
     * Holds one parsed row; the defaults of empty strings and zeros let a record with missing
     * fields still render.
     */
    public static class PayRecord {
        public boolean checked;
        public int userId, type;
        public String bookName, grade, day, ownerId;
        public int deviceCount;

        public PayRecord() {
            checked = false;
            userId = 0;
            type = 0;
            bookName = "";
            grade = "";
            day = "";
            ownerId = "";
            deviceCount = 0;
        }
    }
}
