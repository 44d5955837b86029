/*
 * Wraps one X509 certificate found on a hardware token, along with the token's slot number,
 * manufacturer id, serial, model and label, all set by the caller through plain setters. The
 * serial-number, identity-number and common-name getters do not return stored fields. Each one
 * reads the current certificate, so setCert must be called before them. getSerialNumber also
 * records the certificate's serial in EtugramContext on every call.
 */
package tr.com.lormelix.model;

import java.security.cert.X509Certificate;

import tr.com.lormelix.enums.EtugramContext;
import tr.com.lormelix.utils.BaseUtil;

public class DdsCertificate {

    public void setId(String id) {
        m_Id = id;
    }

    public String getId() {
        return m_Id;
    }

    public void setCert(X509Certificate cert) {

        m_cert = cert;

    }

    public X509Certificate getCert() {
        return m_cert;
    }

    public void setSlotId(int slotId) {
        m_slotId = slotId;
    }

    public int getSlotId() {
        return m_slotId;
    }

    public String getManufactureId() {
        return m_manufactureId;
    }

    public void setManufactureId(String mfId) {
        m_manufactureId = mfId;
    }
    private String m_Id;
    private X509Certificate m_cert;
    private int m_slotId;
    private String m_manufactureId;
  
    public String getHardTokenSn() {
        return _hardTokenSn;
    }

    public void setHardTokenSn(String _hardTokenSn) {
        this._hardTokenSn = _hardTokenSn;
    }
    private String _hardTokenSn;

    /**
     * Pads the lowercase hex of the serial to 16 digits, but only from 15 or 14 digits, then
     * uppercases it. A 14-digit 1a2b3c4d5e6f70 becomes 001A2B3C4D5E6F70, while a 3-digit abc
     * becomes ABC with no padding.
     */
    public String getSerialNumber() {
        EtugramContext.setCertificateSN(this.getCert().getSerialNumber());
        _serialNumber = this.getCert().getSerialNumber().toString(16);
        if (_serialNumber.length() == 15) {
            _serialNumber = "0" + _serialNumber;
        } 
        else if (_serialNumber.length() == 14) {
            _serialNumber = "00" + _serialNumber;
        }
        return _serialNumber.toUpperCase();
    }

    public void setSerialNumber(String _serialNumber) {
        this._serialNumber = _serialNumber;
    }
    private String _serialNumber;

    public String getHardTokenModel() {
        return _hardTokenModel;
    }

    public void setHardTokenModel(String _hardTokenModel) {
        this._hardTokenModel = _hardTokenModel;
    }
    private String _hardTokenModel = "";

    public String getHardTokenLabel() {
        return _hardTokenLabel;
    }

    public void setHardTokenLabel(String _hardTokenLabel) {
        this._hardTokenLabel = _hardTokenLabel;
    }
    private String _hardTokenLabel = "";

    /**
     * Returns the SERIALNUMBER attribute of the subject DN text, or null when the DN has none;
     * BaseUtil.getDnPart decides where the value ends.
     */
    public String getTcKimlikNo() {
        return BaseUtil.getDnPart(this.getCert().getSubjectDN().toString(), "SERIALNUMBER");

    }
    public String  getCommanName()
    {
        return BaseUtil.getDnPart(this.getCert().getSubjectDN().toString(), "CN");

    }

    public void setTcKimlikNo(String _tcKimlikNo) {
        this._tcKimlikNo = _tcKimlikNo;
    }
    private String _tcKimlikNo = "";
    private String _commanName;

}
