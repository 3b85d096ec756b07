/*
 * Holds the game's shared static services: a singleton set up for a 208-pixel square display, key
 * code mapping, language detection and loading of a localized string file, sound playback through
 * a lazily created SoundPlayer, and a reader over a packed resource split into 64 KB files. The
 * reader keeps its position in static fields, so call order matters. loadResources reads the entry
 * table once, then readEntry seeks with advanceBytes and pulls bytes through readFully. readFully
 * refills a 256-byte window and moves on to the next lettered file as needed, and closeChunk drops
 * the stream and window after each load.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameCore
{
   /**
    * The first GameCore constructed; later constructors leave it and the display setup unchanged.
    */
   private static GameCore instance = null;
 
   static int displayWidth = 0;
   static int displayHeight = 0;

   public static boolean flushRequested = false;
 
	private static int backgroundColor = 12632256;
	private static int maxColorComponent = 255;

	private static Hud screenState = null;

	private static int cellSize = 12;

	private static String defaultLocale = null;
	private static String pendingLocale = null;
	
   static boolean[] languageAvailable;
   static int availableLanguageCount;
   /**
    * Set by detectLanguage when en-GB is matched through an en-US entry in the language list;
    * loadBabble then swaps the resource suffix between en-GB and en-US.
    */
   private static boolean englishVariantMatched = false;
 
	/**
	 * Whole localized string file, read by loadBabble and exposed through babbleStream.
	 */
	private static byte[] babbleData;
 
   public static byte languageIndex = 0;
   
   protected static DataInputStream babbleStream;
 
	static boolean soundEnabled = true;

	private static long lastSoundTime;

   /**
    * Flags, file names and durations are handed together to SoundPlayer; the nine file names line
    * up by index with the nine durations.
    */
   private static boolean[] soundLoopFlags = {false, false, false, false, true, false, true, true, false, true, true, false, true,
            false, true, false, true, false, true, false, true, true, true, true, false, false, false, false, true,
            false, false, false, false, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false};
   private static int[] soundDurations = {625, 547, 828, 1203, 1125, 922, 828, 57876, 485};
   private static int[] soundPriorities = {1482, 422, 2804, 6034, 8588, 5166, 1498, 8857, 152};

   private static SoundPlayer soundPlayer;
   private static String[] soundFileNames =
   {
      "attack.wav",
      "click.wav",
      "crumple.wav",
      "exp.wav",
      "open.wav",
      "pistol.wav",
      "stealth.wav",
      "theme.mid",
      "sfx0.mid",
   };

	/**
	 * Prefix of the chunk resource names; readFully appends the chunk letter, so the first file is
	 * resourceBase + "A".
	 */
	private static String resourceBase = null;

	// chunk reading
	private static int chunkIndex = 0;
	/**
	 * Offset inside the current 64 KB chunk file of the end of the 256-byte window; resetChunk
	 * sets it to 64*1024 so the first read moves on to chunk A.
	 */
	private static int bufferOffset = 0;
	private static char chunkLetter = 'A';
    private static InputStream chunkStream;
	private static byte[] chunkBuffer = null;
    /**
     * Absolute stream offset of chunkBuffer[0]; -256 after a reset means the window holds no
     * usable bytes yet.
     */
    private static int chunkStart = -1;
	private static boolean chunkOpen = false;

   public static byte[] sharedBuffer = null;
   /**
    * Absolute read position in the packed resource; readFully advances it and advanceBytes sets
    * it.
    */
   public static int bytesRead = 0;

   public static boolean paused = false;
   
   private static byte[] shortBuffer = new byte[2];
	private static byte[] byteBuffer = new byte[1];
	private static boolean initialized = false;
	private static boolean resourcesLoaded = false;
	
   /**
    * Header values filled by loadResources; entryOffsets and entryTypes both have entryCount
    * slots.
    */
   public static int dataSize = -1;
   public static int entryCount = -1;
   public static int entryFlags = -1;
   public static int[] entryOffsets = null;
   public static byte[] entryTypes = null;

   static int currentOffset;
   static int currentSize;

  
	/**
	 * The order here defines the language index, which is also the column index into
	 * localizedStrings.
	 */
	public static final String[] localeCodes = 
	{
		"en-GB",
		"fr-FR",
		"de-DE", 
		"it-IT", 
		"es-ES", 
	};
   
   // [string index][language index]
   static final String[][] localizedStrings = 
   {
      {
         "ENGLISH",
         "FRANÇAIS",
         "DEUTSCH",
         "ITALIANO",
         "ESPAÑOL",
      }, 
      {
         "Select", 
         "Sélect.", 
         "Wählen", 
         "Seleziona", 
         "Selec.",
      },
      {
         "Exit",
         "Quitter", 
         "Beenden",
         "Esci", 
         "Salir",
      },
      {
         "Back", 
         "Retour",
         "Zurück", 
         "Indietro", 
         "Atrás",
      },
      {
         "Continue", 
         "Continuer",
         "Weiter",
         "Continua", 
         "Continuar",
      },
      {
         "Scroll",
         "Suite",
         "Scrollen",
         "Avanzare",
         "Avanzar",
      },
      {
         "Retry?",
         "Retenter",
         "Wiederholen?", 
         "Riprova", 
         "¿Reintentar?",
      },
      {
         "Buy", 
         "Acheter",
         "Kaufen",
         "Compra", 
         "Comprar",
      },
      {
         "No",
         "Non",
         "Nein", 
         "No", 
         "No",
      },
      {
         "Yes",
         "Oui", 
         "Ja", 
         "Sì", 
         "Sí",
      },
      {
         "Pause", 
         "Pause", 
         "Pause", 
         "Pausa", 
         "Pausa",
      },
      {
         "Loading",
         "Chargement",
         "Lädt", 
         "Caricamento", 
         "Cargando",
      },
      {
         "Game Suspended - Press any key to resume",
         "Partie interrompue - Appuie sur une touche pour reprendre.", 
         "Spiel unterbrochen - drücke beliebige Taste, um fortzufahren", 
         "Partita Sospesa - Premi un tasto per riprendere", 
         "En pausa - Pulsa cualquier tecla para reanudar",
      },
	};

   static KeyScreen getCurrent()
   {
      return GameMidletBase.current;
   }

   /**
    * Only the first construction sets things up: 208 >> 4 gives a cellSize of 13, and the floor of
    * 8 applies only to smaller displays.
    */
   public GameCore()
   {
      if (instance == null)
      {
         instance = this;

         DisplayHolder.createAndShow();

         GameCore.displayHeight =
            GameCore.displayWidth = 208;

         cellSize = displayWidth >> 4;

			if (cellSize < 8)
				cellSize = 8;
      }
   }

   void onSoftKeyPressed(boolean right)
   {
   }

   void onSoftKeyReleased(boolean right)
   {
   }

   void onKeyPressed(int keyCode)
   {
   }

   void onKeyReleased(int keyCode)
   {
   }

   void onFrame()
   {
   }

	void paintScreen(Graphics g)
	{
	}
	
   void onHide()
   {
   }

   void onShow()
   {
   }

   static void collectGarbage()
	{
      System.gc();
	}

   static void requestFlush()
   {
      flushRequested = true;
   }

   static void paintOverlay(Graphics g)
	{
	}

	/**
	 * The soft key codes -6 and -7 map to 3 and 4; any other code goes through the display
	 * canvas's game action mapping, which is created first if needed.
	 */
	static final int mapKeyCode(int keyCode)
	{
		if (keyCode == -6)
			return 3;
		else if (keyCode == -7)
			return 4;

		DisplayHolder.createAndShow();
		return DisplayHolder.instance.getGameAction(keyCode);
	}

	/**
	 * Marks which localeCodes entries appear in the HO-LangList property. It returns an index only
	 * when exactly one language matches. With no list or no match, every language is marked
	 * available and -1 is returned; with several matches it also returns -1, so the caller must
	 * offer a choice.
	 */
	public static int detectLanguage()
	{
		System.gc();

		int languageCount = localeCodes.length;

		System.gc();

		languageAvailable = new boolean[languageCount];
		
		System.gc();
		
		availableLanguageCount = 0;

		int result = -1;

		String languageList = GameMidletBase.midlet.getAppProperty("HO-LangList");

		if (languageList != null)
		{
			// compare local language with Jar languages
			for (int index = 0; index < languageCount; index++)
			{
				if (languageList.indexOf(localeCodes[index]) >= 0)
				{
					languageAvailable[index] = true;
					result = index;
					availableLanguageCount++;
				}
				else if ((localeCodes[index].compareTo("en-GB") == 0) && (languageList.indexOf("en-US") >= 0)
					|| (localeCodes[index].compareTo("en-US") == 0) && (languageList.indexOf("en-GB") >= 0))
				{
					englishVariantMatched = true;
					languageAvailable[index] = true;
					result = index;
					availableLanguageCount++;
				}
			}
		}

		if (availableLanguageCount == 1)
			return result;
		else if (availableLanguageCount == 0)
		{
			availableLanguageCount = languageCount;

			for (int index = 0; index < languageCount; index++)
				languageAvailable[index] = true;
		}

		return -1;
	}

   /**
    * With a negative localeIndex, the device locale is matched exactly first and then by its
    * two-letter language prefix, falling back to index 0. For example, "fr-CA" fails the exact
    * pass and matches "fr-FR" by prefix, giving 1|0x8000; the mask below strips the flag to give
    * 1. The file stringsName + "." + code starts with a 4-byte length followed by that many bytes.
    */
   public static void loadBabble(String stringsName, String unused, int localeIndex)
	{
		try
		{
      		if (localeIndex < 0)
      		{
         		String locale = System.getProperty("microedition.locale");
         		localeIndex = -1;

         		if (locale != null)
         		{
            		for (int found = 0; found < localeCodes.length; found++)
            		{
               			if (localeCodes[found].toLowerCase().compareTo(locale.toLowerCase()) == 0)
               			{
                  			localeIndex = found;
                  			break;
               			}
            		}

            		if (localeIndex == -1)
            		{
               			for (int found = 0; found < localeCodes.length; found++)
               			{
                  			// A prefix match is tagged with bit 0x8000, which the mask below
                  			// removes again.
                  			if (localeCodes[found].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0)
                  			{
                     				localeIndex = found|0x8000;
                     				break;
									 }
               		 		}
            		}
         		}

         		if (localeIndex == -1)
            		localeIndex = 0;
      		}

      		languageIndex = (byte)(localeIndex&0x7FFF);

      		String localeCode = localeCodes[languageIndex];

      		if (englishVariantMatched == true)
      		{
         		if (localeCode.compareTo("en-GB") == 0)
            		localeCode = "en-US";
         		else if (localeCode.compareTo("en-US") == 0)
            		localeCode = "en-GB";
      		}

      		InputStream inputStream = null;

      		try
      		{
        		inputStream = stringsName.getClass().getResourceAsStream(stringsName + "." + localeCode);
	  		}
      		catch (Exception e)
      		{
      		}
      
      		if (inputStream == null)
			{
        		// An en-US file that is missing falls back to the en-GB file.
        		if (localeCode.equals("en-US") == true)
            		inputStream = stringsName.getClass().getResourceAsStream(stringsName + ".en-GB");
         	}
      
      		DataInputStream dataStream = new DataInputStream(inputStream);

      		babbleData = new byte[dataStream.readInt()];

      		// read may return fewer bytes than asked, so this loops, adding each count, until the
      		// buffer is full.
      		for (int totalRead = 0; (totalRead += dataStream.read(babbleData, totalRead, babbleData.length - totalRead)) < babbleData.length;)
      		{
			}
   		}
      	catch (IOException ex)
      	{
         	(new StringBuffer()).append("ERROR: Couldn\'t load babble file.").append(ex).toString();
      	}

   		// Runs even after an IOException, wrapping whatever babbleData holds at that point.
   		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
   		System.gc();
	}

	static String getAppProperty2(String propName)
	{
		return GameMidletBase.midlet.getAppProperty(propName);
	}
	
	static void startAudio(String[] files)
	{
		ensureSoundPlayer();

		SoundPlayer.stopPlayback();
	}
	
	static void setSoundEnabled(boolean enabled)
	{
		ensureSoundPlayer();

		SoundPlayer.stopPlayback();

		GameCore.soundEnabled = enabled;
	}
	
	static void playSound(int index)
	{
		playSoundInternal(index, 1, false);
	}
	
	/**
	 * A repeat of -1 makes the queued sound loop. Indexes 0 and 3 return early and never play, and
	 * lastSoundTime is updated only for sounds that reach the queue.
	 */
	private static void playSoundInternal(int index, int repeat, boolean effect)
	{
		if (GameCore.soundEnabled == false)
			return;
		
		if (index == 3)
			return;
		
		if (index == 0)
			return;
		
		if (index == 3 && System.currentTimeMillis() - lastSoundTime < 1400L)
			return;

		lastSoundTime = System.currentTimeMillis();

		ensureSoundPlayer();

		soundPlayer.queue(index, repeat == -1);
	}

	private static void ensureSoundPlayer()
	{
		if (soundPlayer == null)
			soundPlayer = new SoundPlayer(soundFileNames, soundLoopFlags, soundDurations);
	}
	
	static void resumeAudio()
	{
		ensureSoundPlayer();

		SoundPlayer.stopPlayback();
	}

	static void pauseAudio()
	{
		ensureSoundPlayer();

		SoundPlayer.stopPlayback();
	}
	
	/**
	 * Passes a repeat of -1, so the sound is queued as looping.
	 */
	static void playEffect(int index, boolean loop)
	{
		playSoundInternal(index, -1, true);
	}

	/**
	 * resetChunk zeroes bytesRead while a chunk is open, so this sets the absolute read position
	 * to count rather than moving forward from the current one.
	 */
	public static void advanceBytes(int count)
	{
		resetChunk();

		bytesRead += count;
	}
	
	/**
	 * When nothing is open, this rewinds to before chunk A with an empty window, so the next
	 * readFully opens chunk A. The read into chunkBuffer uses the stream left from before, and any
	 * exception from it, such as on a null stream, is ignored.
	 */
	private static void resetChunk()
	{
		if (chunkOpen)
		{
			bytesRead = 0;
			return;
		} 
		
	   chunkIndex = -1;

		bufferOffset = 64*1024;

 		chunkStart = -256;
	   chunkLetter = 'A' - 1;
	   chunkOpen = true;
	   
	   if (chunkBuffer == null)
	      chunkBuffer = new byte[256];
			
		try
		{
			chunkStream.read(chunkBuffer);
		}
		catch (Exception e)
		{
		}	
		
		bytesRead = 0;
	}

	// little-endian
	public static int readShort()
	{
		readFully(shortBuffer);

		return (shortBuffer[0] & 255) | (shortBuffer[1] & 255) << 8;
	}
	
	/**
	 * Each element gets one unsigned byte (0..255), not a 16-bit value; callers combine the bytes
	 * themselves.
	 */
	public static short[] readShorts(short[] out)
	{
		byte[] data = new byte[out.length];
		
		readFully(data);

		for (int i = 0; i < out.length; i++)
			out[i] = (short)(data[i] & 255);
		
		return out;
	}

	public static byte[] readBytes(byte[] out)
	{
		if (out != null)
			readFully(out);

		return out;
	}
	
	private static short[] readShortArray(int len)
	{
		short[] converted = new short[len];

		return readShorts(converted);
	}
	
	public static int readUnsignedByte()
	{
		readFully(byteBuffer);

		return byteBuffer[0] & 255;
	}
	
	// Reads from 64 KB resource chunks (resourceBase + letter) through a 256-byte window
	private static void readFully(byte[] dst)
	{
		int count = dst.length;

 		int dstPos = 0;

 		int srcPos = bytesRead - chunkStart;

 		if (srcPos < 0)
 		{
       		final int saveBytesRead = bytesRead;

       		closeChunk(); 
       		resetChunk();

       		bytesRead = saveBytesRead;
       		
       		srcPos = bytesRead - chunkStart;
 		}
 		
 		int amount;

 		do
 		{
 			if (srcPos >= 256)
 			{
 				int pos;
       		// Once the window would pass the end of the current 64 KB file, the chunk letter
       		// advances once for each full 64 KB skipped, and the offsets are rebased onto the new
       		// file.
       		if ((pos = bufferOffset + srcPos - 256) >= 64*1024)
       		{	
       			int startDiff = chunkStart - bufferOffset + 256;
       		
   				do
	   			{
   		    		pos -= 64*1024;
        			startDiff += 64*1024; 
			    	
			    	chunkIndex++;
			    	chunkLetter++;
	    		}	
	    		while(pos >= 64*1024);
	    		
	    		chunkStart = startDiff - 256;

	    		srcPos = bytesRead - chunkStart;	
	    		
	    		bufferOffset = 0;
	    		
	    		try
	    		{
	    			if (chunkStream != null)
	    				chunkStream.close();
	    		}
	    		catch (Exception e)
	    		{
	    		}
	    		
	     		String chunkName = resourceBase + chunkLetter;
     			chunkStream = chunkName.getClass().getResourceAsStream(chunkName);     								
	    	}
 				    		
    		// Reads whole 256-byte blocks until the target lies inside the window; skipped blocks
    		// are read and discarded.
    		do
    		{
   				try
   				{
   		    		chunkStream.read(chunkBuffer);

		    		chunkStart += 256;

					bufferOffset += 256;

					srcPos -= 256;
				}
				catch (Exception e)
				{
				}
			}
			while (srcPos >= 256);
		}

 			// Copies at most up to the end of the window; any rest is copied on the next pass
 			// after a refill.
 			amount = Math.min(count, 256 - srcPos);

			System.arraycopy(chunkBuffer, srcPos, dst, dstPos, amount);

			srcPos += amount;
			dstPos += amount;
			
 				bytesRead += amount;
		}
		while (((count -= amount) > 0));

	}
	
	public static void release()
	{
		closeChunk();
	}
	
	/**
	 * Nulls the window too, so a later read has to go through resetChunk, which allocates a new
	 * one.
	 */
	public static void closeChunk()
	{
		if (chunkStream != null)
		{
			try
			{
				chunkStream.close();	
			}	
			catch (Exception e)
			{
			}
		}
		
		chunkStream = null;
		
		chunkBuffer = null;
		
		chunkOpen = false;

		System.gc();
	}
	
	static short toUnsigned(byte value)
	{
		return (short)(value & 255);
	}

	static byte toSignedByte(int value)
	{
		return (byte)value;	
	}
	
	/**
	 * Runs once. The header holds a 3-byte data size, a 2-byte entry count and a flags byte,
	 * followed by 4 bytes per entry: a 3-byte offset and a type byte, stored signed so that 0xFD
	 * reads back as -3.
	 */
	static void loadResources(String name)
	{
		if (resourcesLoaded)
			return;			

		resourcesLoaded = true;

		resourceBase = name;
		
		resetChunk();
	
	   short[] temp = readShortArray(6);
	   
   		dataSize = temp[0] + (temp[1] << 8) + (temp[2] << 16);
      	entryCount = temp[3] + (temp[4] << 8);
      	entryFlags = temp[5];
      	
		entryOffsets = new int[entryCount];
		entryTypes = new byte[entryCount];
			
      	for (int index = 0; index < entryCount; index++)
      	{
         		short[] temp2;
         		readShorts(temp2 = new short[4]);
         		entryOffsets[index] = temp2[0] + (temp2[1] << 8) + (temp2[2] << 16);
         		entryTypes[index] = (byte)temp2[3];
      	}

		resourcesLoaded = true;

		closeChunk();
	}

 	/**
 	 * Returns 0 when no table is loaded, the stored type for -1 to -4, and 1 for every other
 	 * value.
 	 */
 	static int getEntryType(int entryIndex)
 	{
    	if (entryTypes == null)
          return 0;
        if (entryTypes[entryIndex] >= 0 || entryTypes[entryIndex] < -4)
          return 1;
        return entryTypes[entryIndex];
 	}

	/**
	 * Only types -3 and -4 are read: the method seeks to the entry's offset and reads a 4-byte
	 * header whose last three bytes give the little-endian length, then reads that many bytes.
	 * Every other type returns null.
	 */
	static byte[] readEntry(int entryIndex)
	{
		byte[] result = null;

		switch (getEntryType(entryIndex))
		{
		case -3:
		case -4:
			advanceBytes(currentOffset = entryOffsets[entryIndex]);
			short[] temp = readShortArray(4);
			currentOffset += 4;
			currentSize = temp[1] | temp[2] << 8 | temp[3] << 16;
			result = readBytes(new byte[currentSize]);
			currentOffset = 0;
			closeChunk();	
			break;
		}

   	return result;
	}
}
