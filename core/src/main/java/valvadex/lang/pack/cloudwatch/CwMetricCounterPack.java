/*
 * Holds a metric's samples as time-to-value pairs. write emits the header, mxid, interval, the
 * sample count, then each time and float in key order; read rebuilds values from that layout.
 */
package valvadex.lang.pack.cloudwatch;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;

public class CwMetricCounterPack extends AbstractCwCounterPack {

	public int mxid = -1;
	public int interval = -1;
	/**
	 * Set only by read; write takes the count from values.size() instead.
	 */
	public int count = 0;

	public LongKeyLinkedMap<Float> values = new LongKeyLinkedMap<Float>();

	public CwMetricCounterPack() {
	}

	
	public short getPackType() {
		return 20483;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("time: ");
		sb.append(this.time);
		sb.append(", pcode: ");
		sb.append(this.pcode);
		sb.append(", mxid: ");
		sb.append(this.mxid);
		sb.append(", interval: ");
		sb.append(this.interval);
		sb.append(", count: ");
		sb.append(this.count);
		return sb.toString();
	}

	@Override
	public void write(DataOutputX dout) {
		// With values null nothing is written, not even the base header.
		if (this.values != null) {
			super.write(dout);

			dout.writeInt(this.mxid);
			dout.writeInt(this.interval);

			if (this.values == null) {				
				dout.writeInt(0);				
			} else {				
				dout.writeInt(this.values.size());				
				LongEnumer longEnumer = this.values.keys();
				
				while (longEnumer.hasMoreElements()) {
					long time = longEnumer.nextLong();
					float value = this.values.get(time).floatValue();
					dout.writeLong(time);
					dout.writeFloat(value);
				}
			}
		}
	}

	
	public CwMetricCounterPack read(DataInputX din) {
		super.read(din);

		this.mxid = din.readInt();
		this.interval = din.readInt();				
		// The count drives the loop: a count of 2 reads two time/value pairs, replacing whatever
		// values held before.
		this.count = din.readInt();
		this.values.clear();
		for (int i = 0; i < this.count; i++) {
			long time = din.readLong();
			float value = din.readFloat();
			this.values.put(time, Float.valueOf(value));
		}
		return this;
	}
}
