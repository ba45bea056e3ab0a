// Stand-in for EasyPermissions 3.0.0 (pub.devrel), renamed copy: AppSettingsDialog, built through its
// full constructor (the trailing argument of the library's synthetic constructor is always null), with
// context, host and requestCode readable.
package permissions.library.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class AppSettingsDialog implements Parcelable {
    /** The Activity (or other Context) the dialog was made for; null after unparcelling. */
    public final Context context;
    /** The Activity or Fragment that receives the result; null after unparcelling. */
    public final Object host;
    public final int requestCode;
    private final int themeResId;
    private final String rationale;
    private final String title;
    private final String positiveButtonText;
    private final String negativeButtonText;
    private final int intentFlags;

    public AppSettingsDialog(Object host, int themeResId, String rationale, String title,
                             String positiveButtonText, String negativeButtonText, int requestCode,
                             int intentFlags, Void unused) {
        this.host = host;
        this.context = host instanceof Context ? (Context) host : null;
        this.themeResId = themeResId;
        this.rationale = rationale;
        this.title = title;
        this.positiveButtonText = positiveButtonText;
        this.negativeButtonText = negativeButtonText;
        this.requestCode = requestCode;
        this.intentFlags = intentFlags;
    }

    private AppSettingsDialog(Parcel in) {
        this(null, in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt(), null);
    }

    public static final Creator<AppSettingsDialog> CREATOR = new Creator<AppSettingsDialog>() {
        @Override
        public AppSettingsDialog createFromParcel(Parcel in) {
            return new AppSettingsDialog(in);
        }

        @Override
        public AppSettingsDialog[] newArray(int size) {
            return new AppSettingsDialog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(themeResId);
        dest.writeString(rationale);
        dest.writeString(title);
        dest.writeString(positiveButtonText);
        dest.writeString(negativeButtonText);
        dest.writeInt(requestCode);
        dest.writeInt(intentFlags);
    }
}
