/*
 * Describes a metric by text attributes in an int-keyed map, where each key is the hash of a fixed
 * label such as region, namespace, metric name or unit. Callers put and get text by those hashed
 * keys, and write and read move the whole map after the common pack header.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;
import valvadex.util.IntEnumer;

public class CwMetricInfoPack extends AbstractPack {
	public CwMetricInfoPack() {
	}

	public static final String MXID = "metric id";
	public static final String REGION = "region";
	public static final String NAMESPACE = "namespace";
	public static final String METRIC_NAME = "metric name";
	public static final String STATISTIC = "statistic";
	public static final String INTERVAL = "interval";
	public static final String UNIT = "unit";
	public static final String AWS_RESOURCE_ID = "aws resource id";

	/**
	 * Hashed keys for the labels above; put and get take these ints, not the label strings.
	 */
	public static final int mxid = HashUtil.hash(MXID);
	public static final int region = HashUtil.hash(REGION);
	public static final int namespace = HashUtil.hash(NAMESPACE);
	public static final int metricName = HashUtil.hash(METRIC_NAME);
	public static final int statistic = HashUtil.hash(STATISTIC);
	public static final int interval = HashUtil.hash(INTERVAL);
	public static final int unit = HashUtil.hash(UNIT);
	public static final int awsResourceId = HashUtil.hash(AWS_RESOURCE_ID);

	public IntMapValue attr = new IntMapValue();

	@Override
	public short getPackType() {
		return 20482;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Attr ");
		sb.append(super.toString());
		sb.append(" " + attr);
		return sb.toString();
	}

	/**
	 * Stores text under a hashed key, replacing any entry the map already holds for it.
	 */
	public void put(int key, String value) {
		attr.put(key, value);
	}

	public String get(int key) {
		return attr.getText(key);
	}

	@Override
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeValue(attr);
	}

	
	@Override
	public Pack read(DataInputX din) {
		super.read(din);
		Value v = din.readValue();
		// A stored value of another type leaves attr unchanged.
		if (v instanceof IntMapValue) {
			attr = (IntMapValue) v;
		}
		return this;
	}

	/**
	 * Enumerates the hashed keys now present in attr.
	 */
	public IntEnumer keys() {
		return attr.keys();
	}
}
