package b.a.a.a.a;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for the log-analyzer app's analysis response: status (e.g. ACCEPTED, COMPLETED,
 * FAILED), the analysis id it answers, and errors (may be null).
 */
public class ResponseModel implements Parcelable {
    public static final Creator<ResponseModel> CREATOR = new Creator<ResponseModel>() {
        @Override
        public ResponseModel createFromParcel(Parcel in) {
            final ResponseModel response = new ResponseModel();
            response.status = in.readString();
            response.requestId = in.readString();
            response.errors = in.createTypedArrayList(ErrorModel.CREATOR);
            return response;
        }

        @Override
        public ResponseModel[] newArray(int size) {
            return new ResponseModel[size];
        }
    };

    public String status;
    public String requestId;
    public List<ErrorModel> errors;

    public ResponseModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(status);
        out.writeString(requestId);
        out.writeTypedList(errors);
    }
}
