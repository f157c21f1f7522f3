/*
 * Contract for a memory sample with two serial formats, JSON and map forms, and memory and swap
 * percentages.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONObject;

public interface Memory {
	void write(DataOutputX o);

	void read(DataInputX in);

	JSONObject toJson();

	float pct();
	
	Value toMapValue();

	float swappct();

	void readv2(DataInputX in);

	void writev2(DataOutputX o);

}
