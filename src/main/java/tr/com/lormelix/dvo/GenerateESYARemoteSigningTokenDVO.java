/*
 * Declares an empty class with no fields or methods.
 */
package tr.com.lormelix.dvo;

public class GenerateESYARemoteSigningTokenDVO {
}
