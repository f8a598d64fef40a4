/*
 * Stores float values per game under string keys, with single and bulk writes, lookups, presence
 * checks and removal of one key or of all keys for a game.
 */
package norrolio.gameconsole.core.repositories;

import java.util.Map;

import norrolio.gameconsole.core.models.Application;

public interface ICloudVariableRepository {
    float queryCloudValue(Application game, String key) throws IllegalArgumentException;
    void storeCloudValue(Application game, String key, float value);
    int bulkUpdate(Application game, Map<String, Float> values);
    Map<String, Float> getAllCloudValues(Application game);
	boolean hasCloudValue(Application game, String key);
	void remove(Application game, String key);
	void clear(Application game);
}
