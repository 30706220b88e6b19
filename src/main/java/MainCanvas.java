/*
 * Game canvas: start creates it, wires the OK and Back commands to MenuController and preloads the
 * first screen's images, and paint hands drawing to GameEngine. Key presses pass through remapKey,
 * translateKey and mapKeyCode, which stores the result in pendingKey; -1000 is the value written
 * to clear it. hideNotify and showNotify pause the game and reset keys when the screen is hidden
 * or shown again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameScreen
{
  public static int screenWidth=240;
  public static int screenHeight=300;

	/**
	 * Declared after the screen size, so these see 240 and 300: halfWidth 120, halfHeight 150,
	 * widthFixed 61440, halfWidthFixed 30720, halfHeightFixed 38400. Moved above it they would
	 * compute from zero.
	 */
	public static final int halfWidth=screenWidth>>1;
	public static final int halfHeight=screenHeight>>1;
	public static final int widthFixed=screenWidth<<8;
	public static final int halfWidthFixed=halfWidth<<8;
	public static final int halfHeightFixed=halfHeight<<8;

	public static MainCanvas instance=null;

	//keys
	public static int pendingKey=-1000;
	public static int keyBusy=0;

	public static boolean firstRun=true;

	public static void start(Display display)
	{
		//creates the view
		instance=new MainCanvas();
		display.setCurrent(instance);

		//soft-key commands reach MenuController, which presses the matching key on this screen
		GameConfig.mainScreen=instance;
		GameConfig.okCommand=new Command("OK", Command.OK, 1);
		GameConfig.backCommand=new Command("Back", Command.BACK, 1);
		instance.addCommand(GameConfig.okCommand);
		instance.addCommand(GameConfig.backCommand);
		instance.setCommandListener(new MenuController());

		//load current screen images
		GameAssets.loadImage(1);
		GameAssets.loadImage(2);
		GameAssets.loadImage(34);

		//first run is over
		firstRun=false;
	}

	public final void paint(Graphics g)
	{
		//draw screen
		GameEngine.paint(g);
	}

	/**
	 * A pulse presses code -1000, which mapKeyCode stores unchanged, so releasing any key clears
	 * pendingKey.
	 */
	private static void pulseKey() {sendFireKey();}
	public static final void sendFireKey() {instance.keyPressed(-1000);}

  /**
   * Number keys, star and pound pass through, and -7 and -6 become -1002 and -1001. Other codes go
   * through KeyMapper.mapAction, whose LEFT, UP, RIGHT, DOWN and FIRE become KEY_NUM4, KEY_NUM2,
   * KEY_NUM6, KEY_NUM8 and KEY_NUM5. Any other code returns with pendingKey unchanged.
   */
  private final void mapKeyCode(int keyCode)
  {
    int key=0;
    switch(keyCode)
    {
      case KEY_NUM2:   key=KEY_NUM2;   break;
      case KEY_NUM4:   key=KEY_NUM4;   break;
      case KEY_NUM6:   key=KEY_NUM6;   break;
      case KEY_NUM8:   key=KEY_NUM8;   break;
      case KEY_NUM0:   key=KEY_NUM0;   break;
      case KEY_NUM1:   key=KEY_NUM1;   break;
      case KEY_NUM3:   key=KEY_NUM3;   break;
      case KEY_NUM5:   key=KEY_NUM5;   break;
      case KEY_NUM7:   key=KEY_NUM7;   break;
      case KEY_NUM9:   key=KEY_NUM9;   break;
      case KEY_POUND:  key=KEY_POUND;  break;
      case KEY_STAR:   key=KEY_STAR;   break;
      case -1000: //pulse
        key=-1000;
        break;
      case -7:
        key=-1002;
        break;
      case -6:
        key=-1001;
        break;

      default:
        keyCode=KeyMapper.mapAction(this, keyCode);

        switch(keyCode)
        {
         	case LEFT:  key = KEY_NUM4; break;
        	case UP:    key = KEY_NUM2; break;
          case RIGHT: key = KEY_NUM6; break;
        	case DOWN:  key = KEY_NUM8; break;
        	case FIRE:  key = KEY_NUM5; break;
            
          default:
            keyBusy=0;
            return;// unhandled key
        }
    }
    pendingKey=key;
    keyBusy=0;
  }



	public final void hideNotify()
	{
    // Hidden during play outside screens 0 and 127, the game is marked transitioning and, if no
    // transition is running, switched to state 5.
    GameEngine.stopTrack();
		sendFireKey();

		//clicked away during game
		if(GameEngine.state!=0&&GameEngine.state!=127)GameEngine.transitioning=true;

    if(!Menu.active&&GameEngine.state!=10&&GameEngine.state!=7&&GameEngine.state!=6&&GameEngine.state!=0&&GameEngine.state!=127)
  	{
      if(Transition.phase==0)
      {
      	Menu.state=5;
      	Menu.active=true;
      }
  		GameState.pauseTimer();
			if(GameEngine.state==3) KeyRound.saveRemaining();
			DanceGame.active=false;
    }
		if(GameEngine.state==8) Dialog.state=0;

		//key reset
    pendingKey=-1000;
  }

	/**
	 * State 7 restarts track 11. States 10, 7 and 6, or a transition into state 7 in phase 1 or
	 * out of it in phase 3, only clear transitioning; any other state except 7 and 0 reopens the
	 * pause menu at Menu state 5.
	 */
	public final void showNotify()
	{
		if(GameEngine.state==7)GameEngine.playTrack(11);

		if(GameEngine.state == 10 || GameEngine.state == 7 || GameEngine.state == 6)
		{
			GameEngine.transitioning=false;
			if(GameEngine.state==8) Dialog.state=0;

			//key reset
			pendingKey=-1000;
		}
		else if(Transition.phase != 0 && ((GameEngine.nextState == 7 && Transition.phase == 1) || (GameEngine.state == 7 && Transition.phase == 3)))
		{
			GameEngine.transitioning=false;

			if(GameEngine.state==8) Dialog.state=0;

			//reset key
			pendingKey=-1000;
		}
		else
		{
			if(GameEngine.state!=7 && GameEngine.state!=0)
			{
				GameEngine.transitioning=true;

        //set game to pause
				Menu.active=true;
				Menu.state=5;
			}

			if(GameEngine.state==8) Dialog.state=0;

			//key reset
			pendingKey=-1000;
		}
	}

  /**
   * Codes are remapped and translated with the bypass flag off, then mapped with it on. So -5
   * becomes -666 and then -4, -21 becomes -6 and reaches mapKeyCode as -1001, and a raw -6 turns
   * into -2 and goes on to KeyMapper.
   */
  public final void keyPressed(int keyCode)
	{
    int key = translateKey( remapKey( keyCode ) );
    GameConfig.keyMapBypass=true;
    mapKeyCode( key );
    GameConfig.keyMapBypass=false;
	}

	public final void keyReleased(int keyCode)
	{
    pulseKey();
	}

	public final void keyRepeated(int keyCode)
	{
		GameConfig.keyMapBypass=true;
		GameConfig.keyMapBypass=false;
	}

	/**
	 * Only with the bypass flag off: -5 becomes -666 and -20 becomes -5, which translateKey then
	 * leaves as -5, while a raw -5 ends up as -4.
	 */
	private static int remapKey( int keyCode )
	{
    if( !GameConfig.keyMapBypass )
    {
      if( keyCode == -5 )
        return -666;
      if( keyCode == -20 )
        return -5;
    }
    return keyCode;
	}

	private static int translateKey(int i)
	{
    if( GameConfig.keyMapBypass )
      return i;
      switch (i) {
      case -2:
          i = -3;
          break;
      case -6:
          i = -2;
          break;
      case -666:
          i = -4;
          break;
      case -21 :
          i = -6;
          break;
      case -22 :
          i = -7;
          break;
      default:
          break;
      }
    return i;
	}

}
