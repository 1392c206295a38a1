/*
 * Builds each mapper once and returns the same instance on every call. The request mapper takes
 * the properties because it stamps CLOUD_APP_ID as the source of each request it packs.
 */
package api.v1;

import com.meltatia.api.mappers.RequestFacadeMapper;
import com.meltatia.api.mappers.ResponseFacadeMapper;
import com.meltatia.cfg.ApplicationProperties;

/**
 * The ApiFactory of this build: requests packed with this application as their source.
 */
public class MockApiFactory implements ApiFactory {
	private final ResponseFacadeMapper responseMapper = new ResponseFacadeMapper();
	private final RequestFacadeMapper requestMapper;

	public MockApiFactory(ApplicationProperties props) {
		this.requestMapper = new RequestFacadeMapper(props);
	}

	@Override
	public ResponseFacadeMapper responseMapper() {
		return responseMapper;
	}

	@Override
	public RequestFacadeMapper requestMapper() {
		return requestMapper;
	}
}
