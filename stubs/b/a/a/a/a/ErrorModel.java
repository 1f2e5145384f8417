package b.a.a.a.a;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the log-analyzer app's error entry: code and message.
 */
public class ErrorModel implements Parcelable {
    public static final Creator<ErrorModel> CREATOR = new Creator<ErrorModel>() {
        @Override
        public ErrorModel createFromParcel(Parcel in) {
            final ErrorModel error = new ErrorModel();
            error.code = in.readString();
            error.message = in.readString();
            return error;
        }

        @Override
        public ErrorModel[] newArray(int size) {
            return new ErrorModel[size];
        }
    };

    public String code;
    public String message;

    public ErrorModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
        out.writeString(message);
    }
}
