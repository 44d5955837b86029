/*
 * Four message kinds; reordering them changes their ordinals.
 */
package tr.com.lormelix.enums;

public enum MsgType {
	ERROR,
	INFO,
	NONE,
	WARN		
}
