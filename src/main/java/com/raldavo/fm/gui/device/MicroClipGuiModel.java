package com.raldavo.fm.gui.device;

import com.raldavo.fm.gui.xmlconfig.ConfigBuilder;

/**
 * The model of a MicroClip configuration screen: it keeps the ConfigBuilder whose controls show
 * the configuration (testApp builds one over its screen).
 */
public class MicroClipGuiModel {

	private final ConfigBuilder configBuilder;

	public MicroClipGuiModel(ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}
}
