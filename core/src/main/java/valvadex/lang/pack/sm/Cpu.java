/*
 * Contract for a CPU sample with two serial formats, JSON and map forms, and usage and steal
 * percentages.
 */
package valvadex.lang.pack.sm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONObject;

public interface Cpu {
	void write(DataOutputX o);

	void read(DataInputX in);
	
	Cpu create();

	JSONObject toJson();

	float pct();
	
	Value toMapValue();

	void readv2(DataInputX in);

	void writev2(DataOutputX o);

	float stealpct();

}
