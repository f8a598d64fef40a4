/*
 * Carries a float value together with an int status through a Parcel, so a remote call can report
 * whether the value is valid. writeToParcel writes the float and then the int, and the Parcel
 * constructor reads them back in that same order. The two orders must stay matched, or the value
 * and status are read back wrongly.
 */
package norrolio.gameconsole.services;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wraps a float result with an int status code for it, and makes it parcelable
 * */
public final class ParcelableFloatResult implements Parcelable
{
	private Result<Float, Integer> mResult = null;
	
	/**
	 * Status codes; GameSocialService.getCloudVar treats only TRUE_RESULT as found.
	 */
	public static final int TRUE_RESULT = 1;
	public static final int FALSE_RESULT = 0;
	
	public ParcelableFloatResult(Parcel in)
	{
		float value = in.readFloat();
		int status = in.readInt();
		
		mResult = new Result<Float, Integer>(value, status);
	}
	
	public ParcelableFloatResult(float value, int status)
	{
		mResult = new Result<Float, Integer>(value, status);
	}
	
	public int getStatus()
	{
		return mResult.getStatus();
	}
	
	public float getValue()
	{
		return mResult.getValue();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeFloat(mResult.getValue());
		out.writeInt(mResult.getStatus());
	}
	
	/**
	 * Android uses this creator to rebuild instances from a Parcel; newArray only allocates an
	 * array of null slots.
	 */
	public static final Parcelable.Creator<ParcelableFloatResult> CREATOR = new Parcelable.Creator<ParcelableFloatResult>() {
		public ParcelableFloatResult createFromParcel(Parcel in) {
			return new ParcelableFloatResult(in);
		}

		public ParcelableFloatResult[] newArray(int size) {
			return new ParcelableFloatResult[size];
		}
	};

}
