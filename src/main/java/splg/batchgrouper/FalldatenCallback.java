package splg.batchgrouper;

import splg.data.falldaten.Falldaten;

/*
 * Callback that works on the actual fall data.
 */
public interface FalldatenCallback {
	
	/**
	 * callback receiving the loaded fall
	 */
	public void fall(Falldaten fall);

}
