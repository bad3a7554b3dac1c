/*
 * Client contract for storing and reading back an AbstractConfig.
 */
package amo.common.net.ws;

import amo.common.config.AbstractConfig;

public interface ClientInterface {

	void setConfig(AbstractConfig config);

	AbstractConfig getConfig();

}
