/*
 * Four log levels; declaration order fixes each constant's ordinal and compareTo result.
 */
package tr.com.lormelix.enums;

public enum LogType {
	INFO,
	DEBUG,
	WARN,
	ERROR
}
