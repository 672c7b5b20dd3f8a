package eu.almevik.morena.wia;

/**
 * Shared numeric constants. Classes implementing this interface use them without a prefix.
 */
public interface WIAConstants {

	// Item categories
	public static final int WIA_CATEGORY_FINISHED_FILE=1;
	/**
	 * getCategoryDescription in WIAItem switches on these constants. isFeeder treats FEEDER,
	 * FEEDER_FRONT and FEEDER_BACK together as feeders.
	 */
	public static final int WIA_CATEGORY_FLATBED=2;
	public static final int WIA_CATEGORY_FEEDER=3;
	public static final int WIA_CATEGORY_FILM=4;
	public static final int WIA_CATEGORY_ROOT=5;
	public static final int WIA_CATEGORY_FOLDER=6;
	public static final int WIA_CATEGORY_FEEDER_FRONT=7;
	public static final int WIA_CATEGORY_FEEDER_BACK=8;
	public static final int WIA_CATEGORY_AUTO=9;
	
	// Item type flags
	public static final int WiaItemTypeFree = 0x00000000;
	/**
	 * Bit flags that are combined in one item type value. WIAItem.processItemTypeFlag adds one
	 * name per set bit.
	 */
	public static final int WiaItemTypeImage = 0x00000001;
	public static final int WiaItemTypeFile = 0x00000002;
	public static final int WiaItemTypeFolder = 0x00000004;
	public static final int WiaItemTypeRoot = 0x00000008;
	public static final int WiaItemTypeAnalyze = 0x00000010;
	public static final int WiaItemTypeAudio = 0x00000020;
	public static final int WiaItemTypeDevice = 0x00000040;
	public static final int WiaItemTypeDeleted = 0x00000080;
	public static final int WiaItemTypeDisconnected = 0x00000100;
	public static final int WiaItemTypeHPanorama = 0x00000200;
	public static final int WiaItemTypeVPanorama = 0x00000400;
	public static final int WiaItemTypeBurst = 0x00000800;
	public static final int WiaItemTypeStorage = 0x00001000;
	public static final int WiaItemTypeTransfer = 0x00002000;
	public static final int WiaItemTypeGenerated = 0x00004000;
	public static final int WiaItemTypeHasAttachments = 0x00008000;
	public static final int WiaItemTypeVideo = 0x00010000;
	/**
	 * This is the sign bit, so the masked value is negative and must be tested with != 0.
	 */
	public static final int WiaItemTypeRemoved = 0x80000000;
	public static final int WiaItemTypeDocument = 0x00040000;
	public static final int WiaItemTypeProgrammableDataSource = 0x00080000;

	// Document handling capabilities
	public static final int WIA_HANDLING_CAPABILITY_FEED = 0x00000001;
	/**
	 * Capabilities are bits and may be ORed together, for example FEED | DUP = 5.
	 */
	public static final int WIA_HANDLING_CAPABILITY_FLAT = 0x00000002;
	public static final int WIA_HANDLING_CAPABILITY_DUP = 0x00000004;

	/**
	 * Selection bits are also combined, for example FEEDER | DUPLEX = 5.
	 */
	public static final int WIA_HANDLING_SELECT_FEEDER = 0x00000001;
	public static final int WIA_HANDLING_SELECT_FLATBED = 0x00000002;
	public static final int WIA_HANDLING_SELECT_DUPLEX = 0x00000004;
	public static final int WIA_HANDLING_SELECT_FRONT_FIRST = 0x00000008;
	public static final int WIA_HANDLING_SELECT_BACK_FIRST = 0x00000010;
	public static final int WIA_HANDLING_SELECT_FRONT_ONLY = 0x00000020;
	public static final int WIA_HANDLING_SELECT_BACK_ONLY = 0x00000040;
	public static final int WIA_HANDLING_SELECT_NEXT_PAGE = 0x00000080;
	public static final int WIA_HANDLING_SELECT_PREFEED = 0x00000100;
	public static final int WIA_HANDLING_SELECT_AUTO_ADVANCE = 0x00000200;

	// Error codes
	public static final int WIA_ERROR_GENERAL_ERROR = 0x00000001;
	/**
	 * These codes are sequential values, not bits, so compare them with == and do not mask them.
	 */
	public static final int WIA_ERROR_PAPER_JAM = 0x00000002;
	public static final int WIA_ERROR_PAPER_EMPTY = 0x00000003;
	public static final int WIA_ERROR_PAPER_PROBLEM = 0x00000004;
	public static final int WIA_ERROR_OFFLINE = 0x00000005;
	public static final int WIA_ERROR_BUSY = 0x00000006;
	public static final int WIA_ERROR_WARMING_UP = 0x00000007;
	public static final int WIA_ERROR_USER_INTERVENTION = 0x00000008;
	public static final int WIA_ERROR_ITEM_DELETED = 0x00000009;
	public static final int WIA_ERROR_DEVICE_COMMUNICATION = 0x0000000a;
	public static final int WIA_ERROR_INVALID_COMMAND = 0x0000000b;
	public static final int WIA_ERROR_INCORRECT_HARDWARE_SETTING = 0x0000000c;
	public static final int WIA_ERROR_DEVICE_LOCKED = 0x0000000d;
	public static final int WIA_ERROR_EXCEPTION_IN_DRIVER = 0x0000000e;
	public static final int WIA_ERROR_INVALID_DRIVER_RESPONSE = 0x0000000f;
	public static final int WIA_ERROR_COVER_OPEN = 0x00000010;
	public static final int WIA_ERROR_LAMP_OFF = 0x00000011;
	public static final int WIA_ERROR_DESTINATION = 0x00000012;
	public static final int WIA_ERROR_NETWORK_RESERVATION_FAILED = 0x00000013;

	// Item transfer messages
	public static final int WIA1_IT_MSG_DATA_HEADER = 0x00000001;
	/**
	 * This set and the WIA_TRANSFER_MSG set reuse the same numbers. The context decides which set
	 * applies.
	 */
	public static final int WIA1_IT_MSG_DATA = 0x00000002;
	public static final int WIA1_IT_MSG_STATUS = 0x00000003;
	public static final int WIA1_IT_MSG_TERMINATION = 0x00000004;
	public static final int WIA1_IT_MSG_NEW_PAGE = 0x00000005;
	public static final int WIA1_IT_MSG_FILE_PREVIEW_DATA = 0x00000006;
	public static final int WIA1_IT_MSG_FILE_PREVIEW_DATA_HEADER = 0x00000007;

	// Transfer messages
	public static final int WIA_TRANSFER_MSG_STATUS = 0x00000001;
	public static final int WIA_TRANSFER_MSG_END_OF_STREAM = 0x00000002;
	public static final int WIA_TRANSFER_MSG_END_OF_TRANSFER = 0x00000003;
	/**
	 * There is no message with the value 4 in this set.
	 */
	public static final int WIA_TRANSFER_MSG_DEVICE_STATUS = 0x00000005;
	public static final int WIA_TRANSFER_MSG_NEW_PAGE = 0x00000006;
	
	// Property attributes
	public static final int WIA_PROP_READ = 0x00000001;   ///< Property is readable.
	/**
	 * These are bit flags held together in SupportedPropertyValues.propertyFlag. The layout bits
	 * RANGE, LIST and FLAG decide how the values array is read.
	 */
	public static final int WIA_PROP_WRITE = 0x00000002;   ///< Property is Writable.
	public static final int WIA_PROP_SYNC_REQUIRED = 0x00000004;   ///< Synchronization is required.
	public static final int WIA_PROP_NONE = 0x00000008;   ///< Property has no valid values.
	public static final int WIA_PROP_RANGE = 0x00000010;   ///< Property values are expressed as ranges of values.
	public static final int WIA_PROP_LIST = 0x00000020;   ///< Property values are expressed as a list of values.
	public static final int WIA_PROP_FLAG = 0x00000040;   ///< Property values are expressed as flags.
	public static final int WIA_PROP_CACHEABLE = 0x00010000;   ///< Property values are cacheable.
	
	// Indexes in the array of property values
	public static final int WIA_RANGE_MIN = 0;           ///< Minimum value.
	public static final int WIA_RANGE_NOM = 1;           ///< Nominal value (default).
	public static final int WIA_RANGE_MAX = 2;           ///< Maximum value.
	public static final int WIA_RANGE_STEP = 3;          ///< Step size.
	/**
	 * isRange requires at least this many slots.
	 */
	public static final int WIA_RANGE_NUM_ELEMS = 4;     ///< Num values in array of range values
	
	/**
	 * Slot positions in a list property's values array: a header of count and nominal, then the
	 * values.
	 */
	public static final int WIA_LIST_COUNT = 0; ///< Number of elements in the valid values section of the list.
	public static final int WIA_LIST_NOM = 1; ///< Nominal value (default).
	public static final int WIA_LIST_VALUES = 2; ///< Start of the list of valid values.
	/**
	 * This is the header size, not the number of values. isList requires the array to be longer
	 * than this.
	 */
	public static final int WIA_LIST_NUM_ELEMS = 2;     ///< Num values in list

	/**
	 * Slot positions in a flag property's values array.
	 */
	public static final int WIA_FLAG_NOM = 0; ///< Nominal value (default).
	public static final int WIA_FLAG_VALUES = 1; ///< Flags element.
	public static final int WIA_FLAG_NUM_ELEMS = 2;     ///< Num values in flag property
	
	// Property ids
	public static final int WIA_IPS_XRES = 6147;
	/**
	 * These ids are the keys of WIAItem's property map. getSupportedModes reads DATATYPE and
	 * DEPTH.
	 */
	public static final int WIA_IPS_YRES = 6148;
	public static final int WIA_IPA_DATATYPE = 4103;
	public static final int WIA_IPA_DEPTH = 4104;
	public static final int WIA_IPS_XPOS = 6149;
	public static final int WIA_IPS_YPOS = 6150;
	public static final int WIA_IPS_XEXTENT = 6151;
	public static final int WIA_IPS_YEXTENT = 6152;
	public static final int WIA_IPS_PAGE_SIZE = 3097;
	public static final int WIA_IPS_BRIGHTNESS = 6154;
	public static final int WIA_IPS_CONTRAST = 6155;
	public static final int WIA_DPS_DOCUMENT_HANDLING_CAPABILITIES = 3086;
	public static final int WIA_DPS_DOCUMENT_HANDLING_SELECT = 3088;
}
