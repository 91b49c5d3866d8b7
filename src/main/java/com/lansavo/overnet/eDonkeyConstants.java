/*
 * Shared numeric codes for eDonkey part and met files: sizes, header bytes, tag types and tag ids.
 */
package com.lansavo.overnet;

public interface eDonkeyConstants {

	// File chunk size
	int CHUNK_SIZE = 9728000;
	/**
	 * A chunk holds exactly 20 crumbs: 486400 × 20 = 9728000.
	 */
	int CRUMB_SIZE = 486400;

	// Maximum file sizes
	long ED_MAX_SIZE = 4294967295L;
	/**
	 * ED_MAX_SIZE is 2^32−1; EM_MAX_SIZE is 441 whole chunks.
	 */
	long EM_MAX_SIZE = 4290048000L;
	
	// Part file header values
	int OLD_PART_FILE = 0xE0;
	int NEW_PART_FILE = 0xE1;
	int LARGE_PART_FILE = 0xE2;

	// Part file met values
	int NEW_MET_TAG = 2;
	int KNOWN_MET_TAG = 0x0E;
	int LARGE_KNOWN_MET_TAG = 0x0F;
	int NETWORK_TAG = 0xE3;
	int HASHES_TAG = 104;

	// Size constants
	int HASH_SIZE = 16;
	int LEN_SIZE = 2;
	int INT_SIZE = 4;
	int LONG_SIZE = 8;
	/**
	 * A name length of 1 means the name is a single id byte.
	 */
	int SPECIAL_LEN = 1;

	// Data types
	int HASH_TAG = 1;
	int STRING_TAG = 2;
	int INT_TAG = 3;
	int FLOAT_TAG = 4;
	int LONG_TAG = 11;

	// Metadata tags
	int FILE_NAME = 1;
	int FILE_SIZE = 2;
	int FILE_TYPE = 3;
	int FILE_EXT = 4;
	int AMT_TRANS = 8;
	int GAP_START = 9;
	int GAP_END = 10;
	int DESCRIPTION = 11;
	int VERSION = 17;
	int PART_FILE_NAME = 18;
	int ULOAD_PRIO = 19;
	int PAUSE_STATE = 20;
	int DLOAD_PRIO = 24;
	int EM_ULOAD_PRIO = 25;
	
	int MFR_CACHE = 42;
}
