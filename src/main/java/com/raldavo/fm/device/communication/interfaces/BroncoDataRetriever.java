package com.raldavo.fm.device.communication.interfaces;

/**
 * Link and data access to a Bronco device: the ICAP IR retriever's calls. AOPFactory's Bronco
 * proxies open the link (openLink, or openFactoryLink on a port) before each call and close it
 * after.
 */
public interface BroncoDataRetriever extends ICAPIRDataRetriever {
}
