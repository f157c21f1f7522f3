package valvadex.lang.value;

/**
 * The type codes of the values, and the empty value of each code for DataInputX.readValue.
 */
public class ValueEnum {
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 1;
	public static final byte DECIMAL = 2;
	public static final byte DOUBLE = 3;
	public static final byte TEXT = 4;
	public static final byte LIST = 5;
	public static final byte MAP = 6;
	public static final byte INT_MAP = 7;
	public static final byte BLOB = 8;

	/**
	 * Returns null for a code that no value has.
	 */
	public static Value create(byte type) {
		switch (type) {
		case NULL:
			return new NullValue();
		case BOOLEAN:
			return new BooleanValue();
		case DECIMAL:
			return new DecimalValue();
		case DOUBLE:
			return new DoubleValue();
		case TEXT:
			return new TextValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		case INT_MAP:
			return new IntMapValue();
		case BLOB:
			return new BlobValue();
		default:
			return null;
		}
	}
}
