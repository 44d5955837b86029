/*
 * Names the audit action kinds as string constants whose values match their names, many paired as
 * a request and its result, such as PUKREQUEST with PUKRESPONSE or REVOKEREQUEST with REVOKED.
 * They are compile-time constants, so Java copies the values into every class that uses them, and
 * a changed value takes effect only after those classes are recompiled. Each of the 28 values is
 * distinct.
 */
package tr.com.lormelix.enums;

public class AuditActions {
	public final static String PUKREQUEST = "PUKREQUEST";
    public final static String PUKRESPONSE = "PUKRESPONSE";
    public final static String HOLDREQUEST = "HOLDREQUEST";
    public final static String HOLD = "HOLD";
    public final static String REVOKEREQUEST = "REVOKEREQUEST";
    public final static String REVOKED = "REVOKED";
    public final static String REACTIVATEREQUEST = "REACTIVATEREQUEST";
    public final static String REACTIVATED = "REACTIVATED";
    public final static String ISSUEREQUEST = "ISSUEREQUEST";
    public final static String ISSUED = "ISSUED";
    public final static String USERREGISTER = "USERREGISTER";
    public final static String USERLOGIN = "USERLOGIN";
    public final static String DOCUMENTAPPROVE = "DOCUMENTAPPROVE";
    public final static String DOMAINNAMEAPPROVE = "DOMAINNAMEAPPROVE";
    /**
     * APPROVE and APPROVE2 are separate values, so code matching one does not match the other.
     */
    public final static String APPROVE = "APPROVE";
    public final static String APPROVE2 = "APPROVE2";
    public final static String PINREQUEST = "PINREQUEST";
    public final static String PINRESPONSE = "PINRESPONSE";
    public final static String USERNOTIFICATION = "USERNOTIFICATION";
    public final static String RENEWED = "RENEWED";
    public final static String REISSUED = "REISSUED";
    public final static String REKEYED = "REKEYED";
    public final static String LOADSIM = "LOADSIM";
    public final static String ERROR = "ERROR";
    public final static String OTHER = "OTHER";
    public final static String CERTIFICATEQUERY = "CERTIFICATEQUERY";
    public final static String USERINFOUPDATEREQUEST = "USERINFOUPDATEREQUEST";
    public final static String USERINFOUPDATED = "USERINFOUPDATED";
	
}
