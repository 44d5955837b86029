/*
 * Integer codes 0 to 2, usable as switch labels.
 */
package tr.com.lormelix.enums;

/**
 * E-imza islem turleri
 */
public class UretimTip {
		public final static int DONUSUM = 0;
		public final static int YENILEME = 1;
		public final static int URETIM = 2;
}
