/*
 * Sends the transaction record behind a presence flag, then the steps as one blob made by
 * Step.toBytes; read mirrors this with Step.toObjects.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/**
 * One finished transaction: its record and the steps of its profile.
 */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction;
	public Step[] steps;

	public short getPackType() {
		return 5;
	}

	/**
	 * Keeps the given array itself, not a copy.
	 */
	public void setProfile(Step[] steps) {
		this.steps = steps;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeBoolean(transaction != null);
		if (transaction != null)
			transaction.write(dout);
		dout.writeBlob(Step.toBytes(steps));
	}

	public Pack read(DataInputX din) {
		super.read(din);
		// TxRecord.read returns its own instance, so the record is built and filled in one
		// expression; a false flag leaves null.
		transaction = din.readBoolean() ? new TxRecord().read(din) : null;
		steps = Step.toObjects(din.readBlob());
		return this;
	}
}
