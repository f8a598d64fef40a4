package norrolio.gameconsole.services;

/**
 * Represents a pair of value/result for a method call, allowing value object to be of one type and still allowing for status codes
 * */
final class Result<TValue, TResult> 
{

	private TValue mValue;
	private TResult mStatus;
	
	/**
	 * Stores value and status exactly as given. Nothing rejects null.
	 */
	public Result(TValue value, TResult result)
	{
		mValue = value;
		mStatus = result;
	}
	
	public TValue getValue()
	{
		return mValue;
	}
	
	public TResult getStatus()
	{
		return mStatus;
	}
}
