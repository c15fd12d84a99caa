package app.core;

/**
* An LZW dictionary implementation for fast location of strings.
* The specific implementation of our LZW compressor.
*/

public final class LzwDictionary {
	private byte[] suffixChars;
	private short[] prefixCodes, hashTable;
	private short nextCode;

	public LzwDictionary() {
		suffixChars = new byte[4096];
		prefixCodes = new short[4096];
		hashTable = new short[9973];
	}
	
	public final int addEntry(short prefixCode, byte suffixChar) {
		// 4096 is the 12-bit code limit of GIF LZW; 0xffff means the dictionary is full and
		// nothing was added.
		if (nextCode >= 4096)
			return 0xffff;

		int index = hash(prefixCode, suffixChar);

		// Linear probing with step 2039 in a table of 9973 slots; -1 marks an empty slot.
		while (hashTable[index] != -1)
			index = (index + 2039) % 9973;

		hashTable[index] = nextCode;
		suffixChars[nextCode] = suffixChar;
		prefixCodes[nextCode] = prefixCode != -1 ? prefixCode : (short)-1;

		return nextCode++;
	}

	/**
	* Returns the code of the entry (prefix; suffix), or -1 if there is
	* none. A prefix of -1 yields the suffix itself.
	*/

	public final short findCode(short prefixCode, byte suffixChar) {
		if (prefixCode == -1)
			return (short)(suffixChar & 0xff);

		int index = hash(prefixCode, suffixChar);
		int code;
		
		while ((code = hashTable[index]) != -1) {
			if (prefixCodes[code] == prefixCode &&
				suffixChars[code] == suffixChar)
			{
				return (short)code;
			}
			
			index = (index + 2039) % 9973;
		}

		return -1;
	}

	/**
	* Reinitializes dictionary with the specified code size,
	* preparing to another using.
	*/

	public final void initialize(int codeSize) {
		nextCode = 0;
		
		for (int i = 0; i < hashTable.length; ++i)
			hashTable[i] = -1;

		// The roots are the 2^codeSize single symbols plus the clear and end codes; for codeSize 8
		// that is 258 entries.
		final int codeLimit = (1 << codeSize) + 2;

		for (int i = 0; i < codeLimit; ++i)
			addEntry((short)-1, (byte)i);
	}

	/**
	* Hash table slot of a (prefix; suffix) pair.
	*/

	private static int hash(short prefixCode, byte suffixChar) {
		// Masking to 16 bits keeps the index non-negative before the modulo.
		return ((prefixCode ^ (suffixChar << 8)) & 0xffff) % 9973;
	}
}
