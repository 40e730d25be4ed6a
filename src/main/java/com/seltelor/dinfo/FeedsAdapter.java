package com.seltelor.dinfo;

/**
 * Type of DinfoConfigure.m_adapter, a field that nothing sets or reads: the settings feed list is
 * built row by row in DinfoConfigure.loadFeedsList.
 */
public class FeedsAdapter {
}
