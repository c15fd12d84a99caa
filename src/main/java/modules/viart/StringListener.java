package modules.viart;

/* StringListener - interface to notify about string data entered */
public interface StringListener
{
	/**
	 * Called with the string that was entered.
	 */
	public void onString(String s);
}
