/*
 * Loads and holds the game's static data in shared arrays: entity, frame and sprite-part tables
 * from Entity.dat, background layers, two fonts, level scripts, locale strings, images and the
 * music player. loadLevelScripts runs the bulk load in a fixed order: entity data, then preloaded
 * images, backgrounds, fonts and scripts. Each step bumps loadProgress and repaints MainCanvas so
 * a loading screen can follow it. Images are reference-counted by slot through loadImage,
 * releaseImage and freeUnusedImages. loadMap reads a map header, sets TileMap and player start
 * state and, for some levels, starts the script at the index loadScript returned earlier.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameAssets
{
	/**
	 * Count of finished load steps; each loader adds one per step and repaints so the loading
	 * screen can show it.
	 */
	public static int loadProgress=0;

	/**
	 * Start indices into the shared script tables for each level's script, set by loadLevelScripts
	 * from loadScript's return; -1 until loaded or when the file fails to open.
	 */
	public static short introScript=-1;
	public static short danceViolaScript=-1;
	public static short platform1Script=-1;
	public static short skuaDanceScript=-1;
	public static short graduationScript=-1;
	public static short leopardSealScript=-1;
	public static short adelieScript=-1;
	public static short bobsledScript=-1;
	public static short gloriaScript=-1;
	public static short finalWhalingScript=-1;
	public static short zooDanceScript=-1;
	public static short finalDanceScript=-1;

	public static int currentScript=-1;

	/**
	 * Per-entity tables for 126 entities, filled by loadEntityData at the index each record names;
	 * entityFirstSprite is that entity's first slot in spritePartIndex.
	 */
	public static final byte entityKind[] = new byte[126];
	public static final byte entityState[] = new byte[126];
	public static final byte entityFrame[] = new byte[126];
	public static final byte entityDir[] = new byte[126];
	public static final byte entityAnim[] = new byte[126];
	public static final byte entityBoxX[] = new byte[126];
	public static final byte entityBoxY[] = new byte[126];
	public static final byte entityBoxW[] = new byte[126];
	public static final byte entityBoxH[] = new byte[126];
	public static final short entityFirstSprite[] = new short[126];

	/**
	 * Frame index for each entity sprite part, already offset into the global frame tables.
	 */
	public static final short spritePartIndex[] = new short[332];

	/* BEGIN: Sprite system */
	public static final short frameSpriteRefs[][] = new short[737][5];
	/**
	 * A frame holds up to five sprite parts: frameSpriteRefs names the global part slot, and these
	 * give each part's x and y offset.
	 */
	public static final byte frameSpriteDX[][] = new byte[737][5];
	public static final byte frameSpriteDY[][] = new byte[737][5];
	public static final byte frameSpriteCount[] = new byte[737];
	/**
	 * Global index of the frame that follows and how many ticks this frame lasts, both read per
	 * frame in loadEntityData.
	 */
	public static final short frameNext[] = new short[737];
	public static final byte frameTicks[] = new byte[737];
	/**
	 * Source rectangle of each sprite part, up to 514 across all entities.
	 */
	public static final short partSrcX[] = new short[514];
	public static final short partSrcY[] = new short[514];
	public static final byte partWidth[] = new byte[514];
	public static final byte partHeight[] = new byte[514];
	/**
	 * Next free slot in the shared script tables; loadScript appends each file there, so this is
	 * the total number of entries loaded so far.
	 */
	public static int partCount=0;
	/**
	 * Script entries: two type bytes and up to five short arguments each, shared by every loaded
	 * script.
	 */
	public static final byte scriptTypeA[] = new byte[1000];
	public static final byte scriptTypeB[] = new byte[1000];
	public static final short scriptArgs[][] = new short[1000][5];

	/**
	 * Two fonts of up to 114 glyphs each, filled by loadFonts; fontChar holds the character each
	 * glyph draws.
	 */
	public static final byte fontGlyphCount[] = new byte[2];
	public static final byte fontSpacing[] = new byte[2];
	public static final byte fontChar[][] = new byte[2][114];
	public static final short glyphSrcX[][] = new short[2][114];
	public static final byte glyphWidth[][] = new byte[2][114];
	public static final byte glyphHeight[][] = new byte[2][114];
	public static final byte glyphAscent[][] = new byte[2][114];

	/* END: Sprite system */

	/* BEGIN: Background */
	public static final byte bgLayerCount[] = new byte[5];

	public static final short bgTileX[][] = new short[5][10];
	public static final short bgTileY[][] = new short[5][10];
	public static final short bgParallax[][] = new short[5][10];
	public static final short bgTileH[][] = new short[5][10];
	public static final short bgScrollX[][] = new short[5][10];
	public static final short bgScrollY[][] = new short[5][10];
	public static final short bgScaledH[][] = new short[5][10];

	public static final byte animCount[] = new byte[5];

	/**
	 * Animated part positions, already scaled to the screen and shifted left 8 bits into fixed
	 * point.
	 */
	public static final int animX[][] = new int[5][10];
	public static final int animY[][] = new int[5][10];
	public static final short animParallax[][] = new short[5][10];
	public static final short animSrcX[][] = new short[5][10];
	public static final short animSrcY[][] = new short[5][10];
	public static final short animWidth[][] = new short[5][10];
	public static final short animHeight[][] = new short[5][10];
	public static final short animTileB[][] = new short[5][10];
	/* END: Background */

	public static Player musicPlayer = null;
	public static int musicPlayerState = 0;

	/**
	 * Strings for the chosen language, 266 lines per language, filled by loadLocale.
	 */
	public static final String localeStrings[] = new String[266];

	/**
	 * Set per level by loadMap when it starts that level's script; 26 until then.
	 */
	public static int mapRowOffset = 26;

	//images
	public static final Image images[] = new Image[40];
	/**
	 * Resource path and reference count for each image slot; a slot is loaded once and kept while
	 * its count stays above zero.
	 */
	public static final String imagePaths[] = new String[40];
	public static final byte imageRefCounts[] = new byte[40];

	//map strings
	public static String currentMapName = "";

	/**
	 * Maps image slot numbers to resource paths; the slots are not in path order, so callers refer
	 * to images by slot number.
	 */
	static
	{
		//images
		imagePaths[25]="/e1.png";
		imagePaths[24]="/e2.png";
		imagePaths[26]="/e3.png";
		imagePaths[27]="/e4.png";
		imagePaths[28]="/e5.png";
		imagePaths[29]="/e6.png";
		imagePaths[5]="/e7.png";
		imagePaths[35]="/e8.png";
		imagePaths[16]="/e9.png";
		imagePaths[19]="/e10.png";
		imagePaths[17]="/e11.png";
		imagePaths[38]="/e12.png";
		imagePaths[36]="/e13.png";
		imagePaths[23]="/c1.png";

		imagePaths[14]="/h1.png";
		imagePaths[4]="/h2.png";
		imagePaths[3]="/h3.png";
		imagePaths[13]="/h4.png";

		imagePaths[20]="/fx1.png";
		imagePaths[18]="/fx2.png";
		imagePaths[37]="/fx3.png";
		imagePaths[6]="/fx4.png";

		imagePaths[30]="/t1.png";
		imagePaths[31]="/t2.png";
		imagePaths[32]="/t3.png";
		imagePaths[33]="/t4.png";

		imagePaths[21]="/f1.png";
		imagePaths[22]="/f2.png";

		imagePaths[0]="/p1.png";
		imagePaths[15]="/p2.png";

		imagePaths[1]="/l1.png";
		imagePaths[2]="/l2.png";
		imagePaths[34]="/l3.png";

		imagePaths[7]="/b1a.png";
		imagePaths[9]="/b2a.png";
		imagePaths[11]="/b3a.png";

		imagePaths[8]="/b1b.png";
		imagePaths[10]="/b2b.png";
		imagePaths[12]="/b3b.png";

		imagePaths[39]="/b4a.png";
	}

	/**
	 * Reads Entity.dat: each of 126 records gives an entity index, nine attribute bytes, then its
	 * sprite parts, frames and part rectangles. Indices in the file are local to the entity, so
	 * each one is offset by the running totals of earlier entities. With 10 frames and 20 parts
	 * already read, local frame 3 becomes 13 and local part 2 becomes 22. Any read error ends the
	 * load silently and skips the progress step.
	 */
	private static void loadEntityData()
	{
		int index=0;
		int spritePartCount=0;
		int frameCount=0;
		int dataCount=0;

		//open file data
		try
		{
			DataInputStream file = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("Entity.dat"));

			for(int i=0;i<126;i++)
			{
				//foreach entity
				index=file.readByte();
				entityKind[index] = file.readByte();
				entityState[index] = file.readByte();
				entityFrame[index] = file.readByte();
				entityDir[index] = file.readByte();
				entityAnim[index] = file.readByte();
				entityBoxX[index] = file.readByte();
				entityBoxY[index] = file.readByte();
				entityBoxW[index] = file.readByte();
				entityBoxH[index] = file.readByte();
				// The entity's sprite parts start at the current count, since parts are appended
				// in entity order.
				entityFirstSprite[index]=(short)spritePartCount;
				int r=file.readByte();
				for(int j=0;j<r;j++)
				{
					//foreach entity part
					spritePartIndex[spritePartCount]=(short) (file.readByte()+frameCount);
					spritePartCount++;
				}
				r=file.readByte();
				for(int j=0;j<r;j++)
				{
					//foreach frame
					frameNext[frameCount] = (short) (file.readByte()+(frameCount-j));
					frameTicks[frameCount] = file.readByte();
					frameSpriteCount[frameCount] = file.readByte();
					for(int k=0;k<frameSpriteCount[frameCount];k++)
					{
						//foreach sprite
						frameSpriteRefs[frameCount][k] = (short) (file.readByte()+dataCount);
						frameSpriteDX[frameCount][k] = file.readByte();
						frameSpriteDY[frameCount][k] = file.readByte();
					}
					frameCount++;
				}
				r=file.readByte();
				for(int j=0;j<r;j++)
				{
					//foreach sprite part
					partSrcX[dataCount] = file.readShort();
					partSrcY[dataCount] = file.readShort();
					partWidth[dataCount] = file.readByte();
					partHeight[dataCount] = file.readByte();
					dataCount++;
				}
			}
			file.close();

			//update loading screen
			loadProgress++;
			MainCanvas.instance.repaint();
		}
		catch(Exception e) {}//ignore
	}

	/**
	 * Runs the whole startup load. The order matters because progress is counted step by step, and
	 * each loadScript return depends on every script loaded before it.
	 */
	public static final void loadLevelScripts()
	{
		//load sprite data
		loadEntityData();

		//pre-load commonly used images
		loadImage(3);
		loadImage(20);
		loadImage(13);
		loadImage(4);
		loadImage(6);
		loadImage(7);
		loadImage(8);
		loadImage(18);
		loadImage(37);
		loadImage(14);
		loadImage(36);
		loadImage(0);
		loadImage(15);
		loadImage(23);
		loadImage(28);
		loadImage(38);
		loadImage(21);
		loadImage(22);

		//load backgrounds
		loadBackgrounds();

		//load fonts
		loadFonts();

		//load scripts
		introScript=loadScript("1_0_Intro_Happy_Feet");
		// The results are discarded, but the entries still take table space and move the start of
		// every script loaded after them.
		loadScript("10_0_To_The_Zoo");
		loadScript("11_2_Alien_Ending");

		danceViolaScript=loadScript("1_1_Intro_Dance_Viola");
		platform1Script=loadScript("2_1_Intro_platform1_tutorial");
		skuaDanceScript=loadScript("3_1_Intro_Dance_Skua");
		graduationScript=loadScript("4_1_Intro_Graduation");
		leopardSealScript=loadScript("5_1_Intro_Dance_LeopardSeal");
		adelieScript=loadScript("6_1_Intro_Dance_Adelie");
		bobsledScript=loadScript("7_1_Outro_Platformer_BobsledRun_Lovelace");
		gloriaScript=loadScript("8_1_Intro_Dance_Gloria");
		finalWhalingScript=loadScript("9_1_Outro_Platformer_FinalWhalingLVL");
		zooDanceScript=loadScript("10_1_Intro_Dance_Zoo");
		finalDanceScript=loadScript("11_1_Intro_Dance_Final");
	}

	/**
	 * Loads the image for a slot once and counts each request, so several users can share it. If
	 * loading throws, the count is not raised and the slot stays empty.
	 */
	public static final void loadImage(int index)
	{
		try
		{
			//try loading image
			if(images[index]==null)
			{
				images[index]=ImageLoader.loadImage(imagePaths[index]);
				System.gc();
			}
			imageRefCounts[index]++;
		}
		catch(Exception e) {}//ignore errors

		//update loading screen
		if(GameEngine.state==0)
		{
			// Progress is counted only while state is 0.
			loadProgress++;
			MainCanvas.instance.repaint();
		}
	}

	/**
	 * Lowers the count only; the image stays in memory until freeUnusedImages runs.
	 */
	public static final void releaseImage(int index)
	{
	  imageRefCounts[index]--;
	}

	/**
	 * Drops every loaded image whose count is zero or less, then asks for garbage collection.
	 */
	public static final void freeUnusedImages()
	{
		for(int i=0;i<40;i++)
		{
			if(images[i]!=null)
			{
				if(imageRefCounts[i] <= 0) images[i]=null;
			}
		}
		System.gc();
	}

	/**
	 * Zeroing every count first makes freeUnusedImages drop all loaded images.
	 */
	public static final void resetImageRefs()
	{
		for(int i=0;i<40;i++)
		{
			imageRefCounts[i]=0;
		}
		freeUnusedImages();
	}

	/**
	 * Sets up the map in '/'+name+'.map': tile size, viewport buffer and checkpoint, then player
	 * start, pickup total and stage style from its header. For some levels it also starts the
	 * level script and sets GameEngine.nextState to 4.
	 */
	public static final void loadMap(String name)
	{
		//get current map name
		currentMapName=name;

		//set tile size
		TileMap.tileSize=name.equals("w")?(byte)34:(byte)16;

		//correct level IDs
		if(name.equals("52"))GameState.currentLevel=52;
		// Maps 52, 57, 65 and 69 set a matching temporary level ID so the switch below can pick
		// their own scripts; the end of the method turns those IDs back into 2, 6, 13 and 16.
		if(name.equals("57"))GameState.currentLevel=57;
		if(name.equals("65"))GameState.currentLevel=65;
		if(name.equals("69"))GameState.currentLevel=69;

		//init checkpoint
		PlayerLogic.checkpointStage=-1;

		//work out viewport size
		TileMap.viewRows=(MainCanvas.screenWidth+TileMap.tileSize)/TileMap.tileSize;
		TileMap.viewCols=(MainCanvas.screenHeight+TileMap.tileSize)/TileMap.tileSize;

		//allocate tile buffer
		TileMap.visibleTiles=new byte[TileMap.viewRows*TileMap.viewCols];

	  try
		{
			//load level data
			DataInputStream inputStream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/"+name+".map"));

			//read data
			PlayerLogic.checkpointX=GameEngine.toFixedInt(inputStream.readShort()<<8);
			// The header stores the start as two shorts; 8 is taken off y before both are shifted
			// into fixed point and passed to GameEngine.toFixedInt.
			PlayerLogic.checkpointY=GameEngine.toFixedInt((inputStream.readShort()-8)<<8);
			// A direction byte of 4 faces the player left (-1); any other value faces right (1).
			PlayerLogic.player.direction=inputStream.readByte()==4?(byte)-1:(byte)1;
			PlayerLogic.player.posX=PlayerLogic.checkpointX;
			PlayerLogic.player.posY=PlayerLogic.checkpointY;
			// Stage style byte, passed to TileMap.loadStage after the file is closed.
			byte s=inputStream.readByte();
			TileMap.pickupTotal=inputStream.readShort();

			//close map file
			inputStream.close();

			//init collector vars
			GameState.items=GameState.checkpointItems;
			// The counters start from the checkpoint values rather than zero.
			GameState.hits=GameState.checkpointHits;
			GameState.distance=GameState.checkpointDistance;

			//map style
			TileMap.loadStage(s);

			//no level script for the "w" map or on screen 7, else start the level's script
			if(TileMap.tileSize!=34&&GameEngine.state!=7)
			switch(GameState.currentLevel)
			{
				// Levels not listed keep the previous mapRowOffset and nextState and start no
				// script.
				case 1:mapRowOffset=52;GameScript.startScript(danceViolaScript);GameEngine.nextState=4;break;
				case 4:mapRowOffset=74;GameScript.startScript(skuaDanceScript);GameEngine.nextState=4;break;
				case 8:mapRowOffset=107;GameScript.startScript(leopardSealScript);GameEngine.nextState=4;break;
				case 12:mapRowOffset=130;GameScript.startScript(adelieScript);GameEngine.nextState=4;break;
				case 14:mapRowOffset=155;GameScript.startScript(gloriaScript);GameEngine.nextState=4;break;
				case 17:mapRowOffset=193;GameScript.startScript(zooDanceScript);GameEngine.nextState=4;break;
				case 20:mapRowOffset=210;GameScript.startScript(finalDanceScript);GameEngine.nextState=4;break;
				case 52:mapRowOffset=72;GameScript.startScript(platform1Script);GameEngine.nextState=4;break;
				case 57:mapRowOffset=98;GameScript.startScript(graduationScript);GameEngine.nextState=4;break;
				case 65:mapRowOffset=146;GameScript.startScript(bobsledScript);GameEngine.nextState=4;break;
				case 69:mapRowOffset=182;GameScript.startScript(finalWhalingScript);GameEngine.nextState=4;break;
			}
		}
	  catch(Exception e)
		{
			e.printStackTrace();
		}

		//restore level ID
		if(GameState.currentLevel==52)GameState.currentLevel=2;
		// These restores run even when the map failed to load, so the temporary IDs do not outlast
		// this call.
		if(GameState.currentLevel==57)GameState.currentLevel=6;
		if(GameState.currentLevel==65)GameState.currentLevel=13;
		if(GameState.currentLevel==69)GameState.currentLevel=16;
	}

	/**
	 * Reads one language from /locale.txt, where languages follow each other in blocks of 266
	 * lines: language 2 skips 532 lines first. A line ends at CR or LF, and the read after each
	 * line drops one more character, so lines are expected to end in a two-character break such as
	 * CR LF. An error keeps the strings read so far.
	 */
	public static final void loadLocale(int language)
	{
		try
		{
			int c;

			//open locale file
			InputStreamReader reader = new InputStreamReader(HappyFeet.instance.getClass().getResourceAsStream("/locale.txt"));

			//skip previous languages
			for(int i=0; i<(language*266); i++)
			{
				while((c = reader.read()) != -1)
				{
					if((char)c == '\n') break;
					if((char)c == '\r') break;
				}
				c=reader.read();
			}

			//load strings
			for(int i=0; i<266; i++)
			{
				StringBuffer str = new StringBuffer();
				while((c = reader.read()) != -1)
				{
					if((char)c == '\n') break;
					if((char)c == '\r') break;
					str.append((char)c);
				}

				c=reader.read();

				//store the string
				localeStrings[i]=str.toString();
			}
			reader.close();
		}
		catch(Exception e) {}
	}

	/**
	 * Reads /Bg.dat for five background sets. Layer heights and positions are stored for a
	 * 208-pixel-high screen and rescaled to MainCanvas.screenHeight; animated x values are stored
	 * for a 176-pixel width.
	 */
	private static void loadBackgrounds()
	{
		//open file data
		try
		{
			DataInputStream file = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Bg.dat"));
			for(int i=0;i<5;i++)
			{
				bgLayerCount[i]=file.readByte();
				for(int j=0;j<bgLayerCount[i];j++)
				{
					bgTileX[i][j]=file.readShort();
					bgTileY[i][j]=file.readShort();
					bgParallax[i][j]=file.readShort();
					bgTileH[i][j]=file.readShort();
					bgScrollX[i][j]=file.readShort();
					bgScrollY[i][j]=file.readShort();
					bgScaledH[i][j]=file.readShort();

					//resize
					if(GameEngine.scaleFixed(GameEngine.divFixed(bgTileY[i][j]<<8,53248), MainCanvas.screenHeight<<8)%256 > 128)
					{
						bgTileY[i][j]=(short) (bgTileY[i][j] * MainCanvas.screenHeight / 208 + 1);
					}
					else
					{
						bgTileY[i][j]=(short) (bgTileY[i][j] * MainCanvas.screenHeight / 208);
					}
					if(GameEngine.scaleFixed(GameEngine.divFixed(bgScaledH[i][j]<<8,53248), MainCanvas.screenHeight<<8)%256 > 128)
					{
						bgScaledH[i][j]=(short) (bgScaledH[i][j] * MainCanvas.screenHeight / 208 + 1);
					}
					else
					{
						bgScaledH[i][j]=(short) (bgScaledH[i][j] * MainCanvas.screenHeight / 208);
					}
				}
				animCount[i]=file.readByte();
				for(int j=0;j<animCount[i];j++)
				{
					// Scaled, then shifted into fixed point: x 88 on a 240-pixel screen gives
					// 88*240/176 = 120, stored as 30720.
					animX[i][j]=(file.readShort() * MainCanvas.screenWidth / 176) << 8;
					animY[i][j]=(file.readShort() * MainCanvas.screenHeight / 208) << 8;
					animParallax[i][j]=file.readShort();
					animSrcX[i][j]=file.readShort();
					animSrcY[i][j]=file.readShort();
					animWidth[i][j]=file.readShort();
					animHeight[i][j]=file.readShort();
					animTileB[i][j]=file.readShort();
				}

				//update loading progress
				loadProgress++;
				MainCanvas.instance.repaint();
			}
			file.close();
		}
		catch(Exception e) {}
	}

	/**
	 * Closes any current player, then creates, realizes and prefetches a MIDI player for the track
	 * index without starting it. An index outside 1 to 13 leaves an empty file name. Tracks 12 and
	 * 13 play once; the others get a loop count of -1, which the media API treats as looping
	 * forever.
	 */
	public static final void playMusic(int index)
	{
		//release current player
		if(musicPlayer!=null)
		{
			musicPlayer.deallocate();
			while(musicPlayer.getState()!=Player.REALIZED) {};
			musicPlayer.close();
			while(musicPlayer.getState()!=Player.CLOSED) {};
			System.gc();
		}

		//music filename
		String fileName="";

		switch(index)
		{
			case 1: fileName = "/l2.mid"; break;
			case 2: fileName = "/l3.mid"; break;
			case 3: fileName = "/d2.mid"; break;
			case 4: fileName = "/d3.mid"; break;
			case 5: fileName = "/d4.mid"; break;
			case 6: fileName = "/d5.mid"; break;
			case 7: fileName = "/d6.mid"; break;
			case 8: fileName = "/d7.mid"; break;
			case 9: fileName = "/cs.mid"; break;
			case 10: fileName = "/ls.mid"; break;
			case 11: fileName = "/t.mid"; break;
			case 12: fileName = "/w.mid"; break;
			case 13: fileName = "/l.mid"; break;
		}

		//setup media player
		try
		{
			InputStream is=HappyFeet.instance.getClass().getResourceAsStream(fileName);
			musicPlayer=Manager.createPlayer(is, "audio/midi");
			musicPlayer.realize();
			while(musicPlayer.getState()!=Player.REALIZED) {};
			musicPlayer.prefetch();
			while(musicPlayer.getState()!=Player.PREFETCHED) {};
			musicPlayer.setLoopCount((index==12)||(index==13)?1:-1);
			is.close();

			//set volume for music player
			VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
			// VolumeControl levels run from 0 to 100, so each volume step is 25; a volume of
			// 4 gives 100.
			vc.setLevel(GameEngine.volume*25);

			System.gc();
		}
		catch(Exception e)
		{
			//a track that fails to load leaves no player, closed or half made, for the next call
			if(musicPlayer!=null) musicPlayer.close();
			musicPlayer=null;
		}
	}

	/**
	 * Reads /Font.dat for two fonts: a glyph count, then for each glyph its character, source x,
	 * width, height and ascent. Spacing starts at -1 for both fonts.
	 */
	private static void loadFonts()
	{
		//open file data
		try
		{
			DataInputStream file = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Font.dat"));
			for(int i=0;i<2;i++)
			{
				fontGlyphCount[i]=file.readByte();
				fontSpacing[i]=-1;
				for(int j=0;j<fontGlyphCount[i];j++)
				{
					fontChar[i][j]=file.readByte();
					glyphSrcX[i][j]=file.readShort();
					glyphWidth[i][j]=file.readByte();
					glyphHeight[i][j]=file.readByte();
					glyphAscent[i][j]=file.readByte();
				}
				loadProgress++;
				MainCanvas.instance.repaint();
			}
			file.close();
		}
		catch(Exception e)
		{
			System.out.println("ERROR: Failed to load 'FONT.DAT'");
		}
	}

	/**
	 * Appends a script's entries to the shared tables and returns the index of its first entry: a
	 * first file of 40 entries returns 0, and a next one of 25 returns 40. On failure it prints an
	 * error and returns -1; entries read before the error stay counted.
	 */
	private static short loadScript(String levelName)
	{
		//open file data
		try
		{
			DataInputStream file = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/"+levelName+".scr"));

			short totalParts=file.readShort();

			for(int i=0;i<totalParts;i++)
			{
				scriptTypeA[partCount]=file.readByte();
				scriptTypeB[partCount]=file.readByte();
				byte r=file.readByte();
				for(int j=0;j<r;j++)
				{
					scriptArgs[partCount][j]=file.readShort();
				}
				partCount++;
			}

			file.close();

			//update loading screen
			loadProgress++;
			MainCanvas.instance.repaint();

			return (short) (partCount-totalParts);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("ERROR: Failed to open script file '"+levelName+"'");
		}
		return -1;
	}

	/**
	 * Drops the image at once and zeroes its count, whatever other users still hold; an empty slot
	 * is left as it is.
	 */
	public static void unloadImage(int index)
	{
		//destroy image
		if(images[index]!=null)
		{
			images[index]=null;
			imageRefCounts[index]=0;
		}
	}
}
