/*
 * Defines numeric option codes for several groups: BLE packet type, screen design, command format,
 * serial config and IP config. Each static selector returns one fixed code from its group, so the
 * build's behaviour is set by editing a return value here. Callers compare those results against
 * the DEF_ constants. Codes in different groups do not clash except where noted by grouping
 * comments.
 */
package norbeza.build.config;

public class BuildOption {
	public static final int DEF_BLE_NONE = 0;//탑재 되지 않음.
	public static final int DEF_BLE_NEYO = 1;
	public static final int DEF_BLE_WIFI_CONFIG = 2;//Magic/CMD/LEN/DATA/Magic
	public static final int DEF_BLE_SERIAL_CONFIG = 3;
	//Design
	public static final int DEF_DESIGN_BASE = 400;
	public static final int DEF_DESIGN_VER1_BLUE = 401;
	public static final int DEF_DESIGN_VER1_YELLOW = 402;

	//AT+CMD/형식
	public static final int DEF_BLE_AT_CMD = 103;
	public static final int DEF_BLE_MIX_MODE = 99;
	public static final int DEF_BLE_PPSC_WFI = 101;
	public static final int DEF_BLE_PPSC_WFI_DIVIDE = 102;
	public static final int DEF_BLE_SERIAL_CONFIG_CMD = 104;
	public static final int DEF_BLE_SERIAL_CONFIG_1 = 501;
	public static final int DEF_BLE_SERIAL_CONFIG_2 = 502;


	//IP CONFIG
	public static final int DEF_BLE_IP_DHCP = 30;
	public static final int DEF_BLE_IP_CONFIG = 31;
	public static final int DEF_BLE_SERVER_CONFIG = 11;
	/////////////
	public static final int Project()
	{
		return 2;
	}
	public static final int BLEPcaketCMDType()
	{
		return DEF_BLE_AT_CMD;

	}
	public static final int ServerConfig()
	{
		return DEF_BLE_SERVER_CONFIG;
	}
	public static final int IPConfig()//DHCP, Manual
	{
		return DEF_BLE_IP_CONFIG;
	}

	public static final int DesignConfig()	{
		return DEF_DESIGN_BASE;
	}

	/**
	 * Picks the second serial variant (502), not DEF_BLE_SERIAL_CONFIG (3), so checks must compare
	 * against the 50x codes.
	 */
	public static final int SerialConfig()	{
		return DEF_BLE_SERIAL_CONFIG_2;
	}

}
