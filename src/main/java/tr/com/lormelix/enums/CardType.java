/*
 * Integer card kind codes, usable as switch labels; UNKNOWN is EtugramContext's reset value.
 */
package tr.com.lormelix.enums;

public class CardType { 
	public static final int UNKNOWN = -1;
	public static final int SAFESIGN = 0;
	public static final int AKIS = 1;
	public static final int NETID = 2;
	public static final int ETOKEN = 3;
}
