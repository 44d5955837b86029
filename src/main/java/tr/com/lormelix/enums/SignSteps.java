/*
 * Six signing stages, each a pending state followed by its completed state.
 */
package tr.com.lormelix.enums;

public enum SignSteps {
	DATA_FILE_TOSELECT,
	DATA_FILE_SELECTED,
	DATA_FILE_TOSIGNED,
	DATA_FILE_SIGNED,
	DATA_FILE_TOVERIFY,
	DATA_FILE_VERIFYED
}
