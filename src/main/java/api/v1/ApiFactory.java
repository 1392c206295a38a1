package api.v1;

import com.meltatia.api.mappers.RequestFacadeMapper;
import com.meltatia.api.mappers.ResponseFacadeMapper;

/**
 * The mappers between the platform's messages and their records.
 */
public interface ApiFactory {
	/**
	 * Reads replies back from their records; requestMapper packs outgoing requests.
	 */
	ResponseFacadeMapper responseMapper();

	RequestFacadeMapper requestMapper();
}
