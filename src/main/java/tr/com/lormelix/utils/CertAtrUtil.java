/*
 * Reads the ATR of the first reported card slot and looks for a configured card entry whose ATR
 * text contains it. It then returns that entry's driver path and slot, plus a default PIN and PUK
 * chosen by driver, in a five-element array.
 */
package tr.com.lormelix.utils;

import java.util.HashMap;
import java.util.List;

import tr.com.lormelix.blo.GenerateIaikTokenBLO;
import tr.com.lormelix.blo.GetSmartCardAtrBLO;
import tr.com.lormelix.dvo.GenerateIaikTokenDVO;

public class CertAtrUtil {

    public Object[] getDriverFilePathWithAtr() throws Exception {
        String cardDeviceFilePath = null;
        GetSmartCardAtrBLO atrBLO = new GetSmartCardAtrBLO();
        HashMap<Integer, String> atrList = atrBLO.getAtr();
        // Takes whichever key the HashMap yields first, so with several slots the choice follows
        // hash order; an empty map throws here, outside the try.
        int slotNo = (Integer) atrList.keySet().toArray()[0];
        String atr = atrList.get(slotNo);
        String pin = null;
        String puk = null;
        try {
            List<GenerateIaikTokenDVO> hsms = GenerateIaikTokenBLO.setupConfig();
            for (GenerateIaikTokenDVO generateIaikTokenDVO : hsms) {
                // A substring match; the first matching entry wins because of the break below.
                if (generateIaikTokenDVO.getAtrFromCardConfig().contains(atr)) {
                    cardDeviceFilePath = generateIaikTokenDVO.getCardDeviceFilePath();
                    slotNo = generateIaikTokenDVO.getSlotNo();
                    // Default PIN/PUK depending on the card driver
                    if (cardDeviceFilePath.contains("akisp11")) {
                        puk = "12345";
                        pin = "12345";
                    } else if (cardDeviceFilePath.contains("aetpkss1")) {
                        puk = "99999";
                        pin = "99999";
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // On a config failure or no match, path, PIN and PUK stay null and the slot stays the
            // reader's.
            e.printStackTrace();
        }
        // Callers read results by index: path, PIN, PUK, ATR, then the boxed slot number.
        Object[] returnObj = new Object[5];
        returnObj[0] = cardDeviceFilePath;
        returnObj[1] = pin;
        returnObj[2] = puk;
        returnObj[3] = atr;
        returnObj[4] = slotNo;
        return returnObj;
    }
}
