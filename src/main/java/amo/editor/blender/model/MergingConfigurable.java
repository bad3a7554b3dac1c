package amo.editor.blender.model;

import amo.common.net.ws.ClientInterface;

/**
 * A part of the merge that is given the configuration
 */
public interface MergingConfigurable extends ClientInterface {
}
