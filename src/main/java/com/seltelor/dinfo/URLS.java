package com.seltelor.dinfo;

/**
 * Element type of DinfoConfigure.m_Urls, a list that nothing fills or reads.
 */
public class URLS {
}
