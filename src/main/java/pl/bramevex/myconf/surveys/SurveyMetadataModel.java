/*
 * Holds one survey's metadata as parsed by Gson from the server config and stored in preferences,
 * with start and notify days kept as strings that SocialSurveys parses as yyyy-MM-dd. Ordering
 * uses only the id, which the sorted lists and binarySearch lookups rely on. Parcelable lets
 * instances be written to an Android Parcel so lists can be attached to a notification.
 */
package pl.bramevex.myconf.surveys;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SurveyMetadataModel implements Serializable, Comparable<SurveyMetadataModel>, Parcelable {
	private static final long serialVersionUID = -7919774020112149433L;

	/**
	 * Gson fills these fields by reflection, so their names must match the JSON keys.
	 */
	int id;
	String title;
	String description;
	/**
	 * SocialSurveys treats only 1 as active and skips surveys with 0.
	 */
	int active;
	int congressId;
	String start_s;
	String notify_s;

	/**
	 * Id-only instances serve as binarySearch probes and as stored submitted entries; the other
	 * fields stay null or 0.
	 */
	public SurveyMetadataModel(int id) { this.id = id; }
	public SurveyMetadataModel(int id, String title, String description, int active, int congressId, String start_s, String notify_s) {
		super();
		this.id = id;
		this.title = title;
		this.description = description;
		this.active = active;
		this.congressId = congressId;
		this.start_s = start_s;
		this.notify_s = notify_s;
	}

	public String getStart_s() {
		return start_s;
	}
	public String getNotify_s() {
		return notify_s;
	}
	public void setStart_s(String start_s) {
		this.start_s = start_s;
	}
	public void setNotify_s(String notify_s) {
		this.notify_s = notify_s;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getCongressId() {
		return congressId;
	}

	public void setCongressId(int congressId) {
		this.congressId = congressId;
	}

	@Override
	public int compareTo(SurveyMetadataModel another) {
		Integer rCi = this.getId();
		Integer lCi = another.getId();
		return rCi.compareTo(lCi);
	}
	
	/* Parcelable member implementation of SurveyMetadataModel */
	
	public SurveyMetadataModel(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them; changing the order on
		// one side only scrambles the rebuilt objects.
		this.id = in.readInt();
		this.title = in.readString();
		this.description = in.readString();
		this.active = in.readInt();
		this.congressId = in.readInt();
		this.start_s = in.readString();
		this.notify_s = in.readString();
	}

	@Override
	public int describeContents() {
		// Returns 0 because only ints and strings are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeInt(this.active);
		dest.writeInt(this.congressId);
		dest.writeString(this.start_s);
		dest.writeString(this.notify_s);
	}

	/**
	 * Required by the Parcelable contract so Android can rebuild single instances and typed arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<SurveyMetadataModel> CREATOR = new Parcelable.Creator<SurveyMetadataModel>() {
		public SurveyMetadataModel createFromParcel(Parcel pc) {
			return new SurveyMetadataModel(pc);
		}

		public SurveyMetadataModel[] newArray(int size) {
			return new SurveyMetadataModel[size];
		}
	};
}
