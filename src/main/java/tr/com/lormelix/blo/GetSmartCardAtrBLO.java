/*
 * Reads the ATR of each card in the default terminal set and passes it on only when exactly one
 * card answered. getAtrList connects to every terminal, formats the ATR with atrToString and keys
 * it by the terminal's index. Terminals whose connect fails are logged and left out. getAtr throws
 * when more than one ATR was read, returns the map for one, and returns null for none.
 */
package tr.com.lormelix.blo;

import java.util.HashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import tr.com.lormelix.enums.LogType;
import tr.com.lormelix.utils.BaseUtil;

public class GetSmartCardAtrBLO {
	
	public HashMap<Integer, String> getAtr() throws Exception {
		HashMap<Integer, String> atrList = getAtrList();
		if(atrList.keySet().size()>1){
			 throw new Exception("Hata : L\u00c3\u00bctfen bilgisayar\u00c4\u00b1n\u00c4\u00b1zda sadece ilklendirme yapaca\u00c4\u0178\u00c4\u00b1n\u00c4\u00b1z kart tak\u00c4\u00b1l\u00c4\u00b1 bulunsun!" + " \n" +
			  																		"Di\u00c4\u0178er kartlar\u00c4\u00b1 \u00c3\u00a7\u00c4\u00b1kar\u00c4\u00b1p yeniden deneyin!");
		}else if(atrList.keySet().size()==1){
			return atrList;
		}else{
			return null;
		}
	}
	
	public HashMap<Integer, String> getAtrList() throws Exception {
		HashMap<Integer, String> atrList = new HashMap<Integer, String>();
		TerminalFactory terminalFactory = TerminalFactory.getDefault();
		CardTerminals ts = terminalFactory.terminals();
		BaseUtil.printLog(LogType.INFO, "Terminal Size : " + ts.list().size());
		// Keys are list positions. With terminals [A, B] and a card only in B, the map is {1:
		// atr}.
		for (int i = 0; i < ts.list().size(); i++) {
			CardTerminal ct = ts.list().get(i);
			try {
				Card card = ct.connect("*"); 
				String atr = atrToString(card.getATR().getBytes());
				BaseUtil.printLog(LogType.INFO, i+ ". Terminal Atr : " + atr);
				System.out.println(card.getATR().getBytes().toString());
				// disconnect(false) releases the card without resetting it.
				card.disconnect(false);
				atrList.put(i, atr);
			} catch (Exception e) {
				BaseUtil.printLog(LogType.ERROR, "Atr belirlenemedi !");
			}
		}
		
		return atrList;
	}
	/**
	 * Each byte becomes two hex digits, high nibble first, so 0x0A gives "0A" with its leading
	 * zero kept. A null or empty array gives an empty string.
	 */
	public String atrToString(byte[] b) {
    	StringBuilder sb = new StringBuilder();
    	if (b != null && b.length > 0) {
        	sb.append(Integer.toHexString((b[0] & 0xF0) >> 4));
        	sb.append(Integer.toHexString(b[0] & 0x0F));
        	for (int i = 1; i < b.length; i++) {
	            sb.append(Integer.toHexString((b[i] & 0xF0) >> 4));
	            sb.append(Integer.toHexString(b[i] & 0x0F));
        	}
    	}
    	return sb.toString().toUpperCase();
    }
}
