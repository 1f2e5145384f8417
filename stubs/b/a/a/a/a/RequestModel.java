package b.a.a.a.a;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for the log-analyzer app's analysis request: API version, log categories, start of the
 * log window (ms since the epoch), where results go (source kind, analysis id, result URI).
 */
public class RequestModel implements Parcelable {
    public static final Creator<RequestModel> CREATOR = new Creator<RequestModel>() {
        @Override
        public RequestModel createFromParcel(Parcel in) {
            final RequestModel request = new RequestModel();
            request.version = in.readString();
            request.categories = in.createStringArrayList();
            request.startTime = in.readLong();
            request.source = in.readString();
            request.analysisId = in.readString();
            request.resultUri = in.readString();
            return request;
        }

        @Override
        public RequestModel[] newArray(int size) {
            return new RequestModel[size];
        }
    };

    public String version;
    public List<String> categories;
    public long startTime;
    public String source;
    public String analysisId;
    public String resultUri;

    public RequestModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(version);
        out.writeStringList(categories);
        out.writeLong(startTime);
        out.writeString(source);
        out.writeString(analysisId);
        out.writeString(resultUri);
    }
}
