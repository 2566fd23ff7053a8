/**
 * An on-map character whose key/value description sets its sprite, start position, speed and
 * flags, and which keeps a tile position (curX, curY) apart from a pixel position (x, y) that
 * slides toward it. tick first runs scripted steps or a walk to a target, then update applies
 * queued state and direction, moves pixels and computes draw offsets, then runs random wandering.
 * draw relies on the frame, flip and offsets update just set, so update must run before draw.
 * Finished jumps, freezes, walks and effects call runCallback, so setCallback must come before
 * starting them.
 */
public class Actor {

  GameScene world;
  int moveInterval, currentSpeed, speed, stepSize, facing, direction;
  public static final byte ANIM_FREEZE = 3;
  public static final byte ANIM_STAND = 0;
  public static final byte ANIM_STEP = 1;
  public static final byte ANIM_JUMP = 2;

  int x;
  int y;

  int moveDir;
  int dir;
  int drawX;
  int drawY;
  int yOffset;
  short width = 16;
  short height = 16;
  int dx = 0;
  int dy = 0;
  byte animState;
  byte nextState;
  byte frame;
  int animIndex;
  int[][] attribs;
  int[] rowData;
  int[] colData;
  boolean isMotion = false;
  int scriptVar = -1;
  short imageId;
  int actionType;
  boolean isPass;
  int npcId;
  String name;

  int spriteId;
  int defaultPos;

  byte[] frameSeq;

  int effectIndex;

  int effectFrame;
  EventScript callbackOwner;
  String callbackName;

  /**
   * Maps a direction word to its DIR_NAMES index (up 0, right 1, down 2, left 3); any other text
   * is parsed as a number, so "left" gives 3 and "2" gives 2.
   */
  public static int indexOfDir(String s) {
    for (int i = 0; i < DIR_NAMES.length; i++) {
      if( s.equals( DIR_NAMES[i] ) ) {
        return i;
      }
    }
    return EventScript.parseIntValue( s );
  }

  /**
   * Each line is split on spaces into a key and a value, and unknown keys are ignored. The lines
   * must include an attrib entry with more than defaultPos records, because sprite, position and
   * direction are read from it after the loop.
   */
  public Actor(GameScene world, String[] lines) {
    effectIndex = -1;
    int i = 0;
    while (i < lines.length) {
      String[] fields = EventScript.split( lines[i], " " );
      if( fields[0].equals( "npc" ) ) {
        npcId = EventScript.parseIntValue( fields[1] );
      } else if( fields[0].equals( "name" ) ) {
        name = fields[1];
      } else if( fields[0].equals( "isMotion" ) ) {
        isMotion = fields[1].equals( "true" );
      } else if( fields[0].equals( "scriptVar" ) ) {
        // A non-null value is an array reference; only the second element of the split reference
        // is parsed, as the index into SceneScript.npcInitPos.
        scriptVar = fields[1].equals( "null" ) ? -1 : EventScript.parseIntValue( EventScript.splitArrayRef( fields[1] )[1] );
      } else if( fields[0].equals( "attrib" ) ) {
        // Records are separated by "^", and each holds six comma-separated integers; field 0 is
        // the sprite, 1 and 2 the position, 5 the direction.
        String[] parts = EventScript.split( fields[1], "^" );
        int length = parts.length;
        attribs = new int[length][6];
        for (int j = 0; j < length; j++) {
          String[] values = EventScript.split( parts[j], "," );
          attribs[j][0] = EventScript.parseIntValue( values[0] );
          attribs[j][1] = EventScript.parseIntValue( values[1] );
          attribs[j][2] = EventScript.parseIntValue( values[2] );
          attribs[j][3] = EventScript.parseIntValue( values[3] );
          attribs[j][4] = EventScript.parseIntValue( values[4] );
          attribs[j][5] = EventScript.parseIntValue( values[5] );
          // The y field is rebased by subtracting field 4 and adding 16, so y 100 with field 4
          // equal to 20 becomes 96.
          attribs[j][2] = (attribs[j][2] - attribs[j][4]) + 16;
        }
      } else if( fields[0].equals( "defaultPos" ) ) {
        defaultPos = EventScript.parseIntValue( fields[1] );
      } else if( fields[0].equals( "visible" ) ) {
        visible = EventScript.evaluateCondition( fields[1] );
      } else if( fields[0].equals( "isPass" ) ) {
        isPass = EventScript.evaluateCondition( fields[1] );
      } else if( fields[0].equals( "speed" ) ) {
        // Stores a divisor of the tile width rather than pixels: index 1 gives 8, so update moves
        // tileWidth / 8 pixels per call.
        speed = currentSpeed = SPEED_TABLE[EventScript.parseIntValue( fields[1] )];
      } else if( fields[0].equals( "frequency" ) ) {
        moveInterval = FREQ_TABLE[EventScript.parseIntValue( fields[1] )];
      }
      frameTick = 0;
      i++;
    }
    spriteId = attribs[defaultPos][0];
    x = attribs[defaultPos][1];
    y = attribs[defaultPos][2];
    moveDir = dir = attribs[defaultPos][5];
    animState = ANIM_STAND;
    nextState = ANIM_STAND;
    this.world = world;
    animIndex = 0;
    imageId = SPRITE_IMAGE_IDS[spriteId];
    // A saved position replaces the default one unless both saved coordinates are zero, so (0, 0)
    // counts as no saved position.
    if( scriptVar != -1 && (SceneScript.npcInitPos[scriptVar][0] != 0 || SceneScript.npcInitPos[scriptVar][1] != 0) ) {
      x = SceneScript.npcInitPos[scriptVar][0];
      y = SceneScript.npcInitPos[scriptVar][1];
      moveDir = dir = SceneScript.npcInitPos[scriptVar][2];
    }
    // Copying the start direction into facing and direction makes the first update and draw use it
    // before any state change.
    direction = facing = moveDir;
    resetPosition();
    computeFrameSize();
  }

  /**
   * actionType becomes the index of the group that lists spriteId, or 2 when none does. The image
   * is then cut into frames: a 4 by 3 grid for groups 0 and 3, two columns for 1 and 4, the whole
   * image otherwise, so a 64 by 72 image in group 0 gives 16 by 24 frames. imageId must already be
   * set.
   */
  public void computeFrameSize() {
    byte[][] spriteGroups = {{0, 1, 2, 3, 6, 7, 8, 9, 15, 16, 20, 21, 22, 24, 44}, {10, 11, 12, 13, 14, 18, 23, 25, 26}, {17, 19, 27, 28, 29, 30, 31, 34, 35, 36, 37, 38, 39, 40, 43, 45}, {33}, {41, 42}, {32}};
    actionType = 2;
    for (int i = 0; i < spriteGroups.length; i++) {
      for (int j = 0; j < spriteGroups[i].length; j++) {
        if( spriteId == spriteGroups[i][j] ) {
          actionType = i;
        }
      }
    }
    switch (actionType) {
      case 0: /* fall through */
      case 3:
        frameW = SpriteRenderer.getImageById( imageId ).getWidth() / 4;
        frameH = SpriteRenderer.getImageById( imageId ).getHeight() / 3;
        break;
      case 1: /* fall through */
      case 4:
        frameW = SpriteRenderer.getImageById( imageId ).getWidth() / 2;
        frameH = SpriteRenderer.getImageById( imageId ).getHeight();
        break;
      case 2: /* fall through */
      case 5:
        frameW = SpriteRenderer.getImageById( imageId ).getWidth();
        frameH = SpriteRenderer.getImageById( imageId ).getHeight();
        break;
    }
  }
  /**
   * Frame size in pixels, used for source rectangles in draw and as the default half-width in
   * setSizes.
   */
  int frameW;
  int frameH;
  public static final byte MOVE_NONE = 0;
  public static final byte MOVE_A = 1;
  public static final byte MOVE_B = 2;
  public static final byte MOVE_C = 3;

  /**
   * Indexed by spriteId to get the image id handed to SpriteRenderer.
   */
  public static short[] SPRITE_IMAGE_IDS = {130, 131, 142, 153, 164, 170, 171, 172, 173, 174, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 143, 144, 145, 146, 147, 148, 149, 150,
    151, 152, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 165, 166, 167, 168, 153, 169};
  public static final String[] DIR_NAMES = {"up", "right", "down", "left"};
  static final int FLIP_X = 1;

  /**
   * curY is kept one less than y; update's rest test and getBottom add the 1 back.
   */
  public void resetPosition() {
    curX = x;
    curY = y - 1;
  }

  public int getX() {
    return curX;
  }

  public int getBottom() {
    return curY + 1;
  }

  /**
   * Picks a random direction and next state from the choice tables; update applies both at the
   * next rest.
   */
  void randomizeState() {
    byte[] dirChoices = {0, 2, 3, 1};
    byte[] stateChoices = {0, 0, 0, 1, 1};
    setDirection( dirChoices[world.randomInt( dirChoices.length - 1 )] );
    setNextState( stateChoices[world.randomInt( stateChoices.length - 1 )] );

  }
  byte wait;
  byte idleDelay = 3;
  boolean walkingToTarget;
  int targetX;
  int targetY;

  /**
   * Only motion actors that are not walking to a target, waiting on an action or running scripted
   * steps wander, and only at animIndex 0. From standing with wait 0 it randomizes; choosing a
   * step sets wait 1, so the next check keeps stepping and decrements, the one after switches to
   * stand with wait reset to idleDelay.
   */
  void updateWander() {
    if( isMotion && !walkingToTarget && !actionPending && !scripted ) {
      if( !SceneScript.ready ) {
        return;
      }
      // Forces speed divisor 8 on every call; it reaches currentSpeed only at the next rest.
      setSpeedIndex( 1 );
      if( animIndex != 0 ) {
        return;
      }
      switch (animState) {
        case ANIM_STAND:
          if( wait > 0 ) {
            wait--;
            return;
          }
          randomizeState();
          wait = nextState == ANIM_STEP ? 1 : idleDelay;
          return;
        case ANIM_STEP:
          if( wait > 0 ) {
            wait--;
            setNextState( ANIM_STEP );
            return;
          }
          setNextState( ANIM_STAND );
          wait = idleDelay;
          return;
      }
    }
  }
  boolean visible = true;
  int curX;
  int curY;
  boolean atRest;

  public void update() {
    frameSeq = null;
    yOffset = 0;
    // At rest when the pixel position has caught up with the tile. Queued state, direction and
    // speed are applied only then, so a tile move always finishes before a turn or speed change.
    atRest = x == curX && y == curY + 1;
    if( atRest ) {
      // A key release during a step takes effect only here, once the tile is reached.
      if( animState == ANIM_STEP && stopRequested && !walkingToTarget && !scripted ) {
        setNextState( ANIM_STAND );
        stopRequested = false;
      }
      if( animState != nextState ) {
        animState = nextState;
        animIndex = 0;
      }
      moveDir = dir;
      facing = direction;
      currentSpeed = speed;
    }
    // With a tile width of 16 and currentSpeed 8 this is 2, so crossing one tile takes 8 updates.
    stepSize = Screen.tileWidth / currentSpeed;
    switch (animState) {
      case ANIM_STAND:
        setFrameSeq( actionType, animState, animIndex, facing );
        unflipped = facing != 1;
        if( ++animIndex == frameSeq.length ) {
          animIndex = 0;
        }
        stopRequested = false;
        break;
      case ANIM_STEP:
        setFrameSeq( actionType, animState, animIndex, facing );
        unflipped = facing != 1;
        dx = moveDir == 1 ? 1 : moveDir == 3 ? -1 : 0;
        dy = moveDir == 2 ? 1 : moveDir == 0 ? -1 : 0;
        // The tile step is tried only at rest; moveRemain is counted per attempt, even when the
        // step is blocked.
        if( atRest ) {
          tryMove( dx * Screen.tileWidth, dy * Screen.tileWidth );
          if( moveRemain > 0 ) {
            moveRemain--;
          }
        }
        // moved stays set for the whole tile, so the pixels keep sliding until they match curX and
        // curY + 1.
        if( moved ) {
          x += dx * stepSize;
          y += dy * stepSize;
        }
        // The walk frame advances only every moveInterval updates; frequency index 0 gives 5
        // updates per frame.
        if( ++frameTick >= moveInterval ) {
          frameTick = 0;
          if( ++animIndex == frameSeq.length ) {
            animIndex = 0;
          }
        }
        break;
      case ANIM_JUMP:
        setFrameSeq( actionType, animState, animIndex, facing );
        // Lifts the sprite 5, 10, 5 and 0 pixels over four updates, then returns to standing and
        // runs any pending callback.
        byte[] hopOffsets = {-5, -10, -5, 0};
        yOffset = hopOffsets[animIndex];
        if( ++animIndex == hopOffsets.length ) {
          animIndex = 0;
          setNextState( ANIM_STAND );
          if( actionPending ) {
            runCallback();
            actionPending = false;
          }
        }
        unflipped = facing != 1;
        stopRequested = false;
        break;
      // This value equals ANIM_SHAKE. The count of 86 updates matches the 86-pixel overlay height
      // in drawFreezeOverlay, after which the actor stays frozen.
      case ANIM_FREEZE:
        frame = 0;
        unflipped = facing != 1;
        if( ++animIndex == 86 ) {
          setNextState( ANIM_FROZEN );
          if( actionPending ) {
            runCallback();
            actionPending = false;
          }
        }
        break;
      case ANIM_UNFREEZE:
        frame = 0;
        unflipped = facing != 1;
        if( ++animIndex == 86 ) {
          setNextState( ANIM_STAND );
          if( actionPending ) {
            runCallback();
            actionPending = false;
          }
        }
        break;
      // Stays frozen until something else sets a new state, for example setPending with
      // ANIM_UNFREEZE.
      case ANIM_FROZEN:
        frame = 0;
        unflipped = facing != 1;
        break;
    }
    setSizes( spriteId, frame );
    if( spriteId == 44 ) {
      System.out.println( new StringBuffer().append( "size  " ).append( sizes[3] ).toString() );
    }
    // Centers the sprite on the tile: with x 32, width 16 and a default 24-pixel frame, sizes[0]
    // is 12 and drawX is 28. A flipped sprite uses sizes[1] as its anchor instead.
    drawX = x + (width / 2) - sizes[unflipped ? 0 : 1];
    drawY = (y - 3 + yOffset) + sizes[2];
    // Wandering runs after movement, so its choices are applied at the next rest.
    updateWander();
  }
  /**
   * Cycled by the global frame counter; the -1 entries draw nothing, so the effect shows on 4 of
   * every 7 frames.
   */
  static byte[] MAGIC_FRAMES = {0, 1, 2, 3, -1, -1, -1};

  /**
   * Left and right share one sequence, and draw mirrors it when facing is 1. For the jump state
   * only frame is set and frameSeq is left as is; update reads frameSeq.length only in the stand
   * and step states.
   */
  public void setFrameSeq(int actionType, int animState, int animIndex, int dirIndex) {
    switch (actionType) {
      case 0:
        switch (animState) {
          case ANIM_STAND:
            switch (dirIndex) {
              case 0:
                frameSeq = new byte[]{8, 8, 8, 9, 9, 9};
                break;
              case 1: /* fall through */
              case 3:
                frameSeq = new byte[]{4, 4, 4, 5, 5, 5};
                break;
              case 2:
                frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
                break;
            }
            frame = frameSeq[animIndex % frameSeq.length];
            break;
          case ANIM_STEP:
            switch (dirIndex) {
              case 0:
                frameSeq = new byte[]{10, 9, 11, 9};
                break;
              case 1: /* fall through */
              case 3:
                frameSeq = new byte[]{6, 5, 7, 5};
                break;
              case 2:
                frameSeq = new byte[]{2, 1, 3, 1};
                break;
            }
            frame = frameSeq[animIndex % frameSeq.length];
            break;
          case ANIM_JUMP:
            switch (facing) {
              case 0:
                frame = 8;
                break;
              case 1: /* fall through */
              case 3:
                frame = 4;
                break;
              case 2:
                frame = 0;
                break;
            }
        }
        break;
      case 1:
        switch (animState) {
          case ANIM_STAND:
            frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
            frame = frameSeq[animIndex % frameSeq.length];
            break;
          case ANIM_STEP:
            frameSeq = new byte[]{0};
            frame = 0;
            break;
          case ANIM_JUMP:
            frame = 0;
        }
        break;
      case 2: /* fall through */
      case 5:
        switch (animState) {
          case ANIM_STAND: /* fall through */
          case ANIM_STEP:
            frameSeq = new byte[]{0};
            frame = 0;
            break;
          case ANIM_JUMP:
            frame = 0;
        }
        break;
      case 3:
        switch (animState) {
          case ANIM_STAND: /* fall through */
          case ANIM_STEP:
            switch (dirIndex) {
              case 0:
                frameSeq = new byte[]{8, 9, 10, 11};
                break;
              case 1: /* fall through */
              case 3:
                frameSeq = new byte[]{4, 5, 6, 7};
                break;
              case 2:
                frameSeq = new byte[]{0, 1, 2, 3};
                break;
            }
            frame = frameSeq[animIndex % frameSeq.length];
            break;
          case ANIM_JUMP:
            frame = 0;
        }
        break;
      case 4:
        switch (animState) {
          case ANIM_STAND: /* fall through */
          case ANIM_STEP:
            frameSeq = new byte[]{0};
            // Type 4 shows frame 1 when not visible, which is why draw still draws this type while
            // hidden.
            frame = (byte) (visible ? 0 : 1);
            break;
          case ANIM_JUMP:
            frame = (byte) (visible ? 0 : 1);
        }
        break;
    }
  }
  /**
   * Entries 0 and 1 are the horizontal anchor for unflipped and flipped drawing, entry 2 the
   * vertical offset, and entry 3 the value passed to drawShadow.
   */
  short[] sizes = new short[4];

  /**
   * Listed sprite ids use fixed values; any other id centers its frame with half of frameW, no
   * vertical offset and 18 for the shadow.
   */
  public void setSizes(int id, int frameIndex) {
    switch (id) {
      case 4: /* fall through */
      case 5: /* fall through */
      case 45:
        sizes[0] = 50;
        sizes[1] = 55;
        sizes[2] = 0;
        sizes[3] = 44;
        break;
      case 27:
        sizes[0] = 19;
        sizes[1] = 20;
        sizes[2] = 9;
        sizes[3] = 34;
        break;
      case 28:
        sizes[0] = 15;
        sizes[1] = 14;
        sizes[2] = 13;
        sizes[3] = 18;
        break;
      case 29: /* fall through */
      case 30:
        sizes[0] = 18;
        sizes[1] = 18;
        sizes[2] = 7;
        sizes[3] = 36;
        break;
      case 31:
        sizes[0] = 11;
        sizes[1] = 12;
        sizes[2] = 10;
        sizes[3] = 22;
        break;
      case 37:
        sizes[0] = 62;
        sizes[1] = 60;
        sizes[2] = 0;
        sizes[3] = 64;
        break;
      case 38:
        sizes[0] = 21;
        sizes[1] = 17;
        sizes[2] = 0;
        sizes[3] = 28;
        break;
      default:
        sizes[0] = sizes[1] = (short) (frameW / 2);
        sizes[2] = 0;
        sizes[3] = 18;
    }
  }
  int depthOffset;
  /**
   * Rows are indexed by the flash frame; drawBoxFlash uses columns 0 and 3 of FLASH_OFFSETS as x
   * and y adjustments and passes the FLASH_SIZES row to queueImageFromBytes.
   */
  static byte[][] FLASH_OFFSETS = {{13, 9, 24, -6}, {15, 11, 27, -4}, {10, 11, 28, -9}};
  static byte[][] FLASH_SIZES = {{0, 0, 22, 18}, {22, 0, 26, 23}, {48, 0, 21, 19}};
  /**
   * Rows are indexed by the frame from MAGIC_FRAMES; drawMagicEffect uses the same columns of
   * MAGIC_OFFSETS and passes the MAGIC_SIZES row on.
   */
  public static byte[][] MAGIC_SIZES = {{0, 0, 21, 32}, {21, 0, 23, 36}, {44, 0, 24, 42}, {68, 0, 16, 30}};
  public static byte[][] MAGIC_OFFSETS = {{12, 9, 33, -1}, {13, 10, 42, -6}, {12, 12, 52, -10}, {9, 7, 50, -20}};

  public void tick() {
    if( scripted ) {
      // startSteps with turn reverses dir but not direction, so the actor steps backwards while
      // keeping its facing; copying facing back into dir here undoes that before the callback
      // runs.
      if( moveRemain == 0 && x == curX && y == curY + 1 ) {
        setNextState( ANIM_STAND );
        scripted = false;
        dir = facing;
        runCallback();
      }
    } else if( walkingToTarget ) {
      // Steers on x first, then y, comparing pixel coordinates, so the target must be exactly
      // reachable in whole steps; startMove already queued the step state.
      if( x < targetX ) {
        setDirection( 1 );
      } else if( x > targetX ) {
        setDirection( 3 );
      } else if( y < targetY ) {
        setDirection( 2 );
      } else if( y > targetY ) {
        setDirection( 0 );
      } else {
        setNextState( ANIM_STAND );
        walkingToTarget = false;
        runCallback();
      }
    }
    update();
  }

  public void draw() {
    // Hidden actors are skipped, except types 4 and 5, which still draw while hidden.
    if( !visible && actionType != 4 && actionType != 5 ) {
      return;
    }
    // The depth key passed to the renderer is y plus this offset; sprite 32 uses no offset.
    depthOffset = spriteId == 32 ? 0 : 30;
    switch (actionType) {
      case 0: /* fall through */
      case 3:
        world.drawShadow( x + (width / 2), y - 3, sizes[3], 8, 0, depthOffset, frame % 4 == 0 );
        // Source cell: column frame % 4 and row frame / 4, so frame 9 is column 1, row 2.
        SpriteRenderer.queueImageRegion( imageId, drawX, drawY, (frame % 4) * frameW, (frame / 4) * frameH, frameW, frameH, 36, unflipped ? (byte) 0 : FLIP_X, y + depthOffset );
        break;
      case 1:
        world.drawShadow( x + (width / 2), y - 3, sizes[3], 8, 0, depthOffset, frame % 4 == 0 );
        SpriteRenderer.queueImageRegion( imageId, drawX, drawY, frame * frameW, 0, frameW, frameH, 36, unflipped ? (byte) 0 : FLIP_X, y + depthOffset );
        break;
      case 2:
        // The shadow flag toggles every 3 frames of the global counter.
        world.drawShadow( x + (width / 2), y - 3, sizes[3], 8, 0, depthOffset, (GameMIDlet.frameCount % 6) / 3 == 0 );
        SpriteRenderer.queueImage( imageId, drawX, drawY, 36, unflipped ? (byte) 0 : FLIP_X, y + depthOffset );
        break;
      case 4:
        SpriteRenderer.queueImageRegion( imageId, drawX, drawY, frame * frameW, 0, frameW, frameH, 36, unflipped ? (byte) 0 : FLIP_X, y + depthOffset );
        drawBoxFlash( drawX + 9, drawY, GameMIDlet.frameCount % 3, y + depthOffset, visible );
        break;
      case 5:
        SpriteRenderer.queueImage( imageId, drawX, drawY, 36, (byte) 0, y + depthOffset );
        byte magicFrame = MAGIC_FRAMES[GameMIDlet.frameCount % MAGIC_FRAMES.length];
        if( magicFrame >= 0 ) {
          SpriteRenderer.queueImage( 179, drawX + 9, drawY - 5, 36, (byte) 0, y + depthOffset );
          drawMagicEffect( x + (width / 2), y - 15, magicFrame, y + 50 );
        }
        break;
    }
    // Only sprite 4 gets the freeze overlay; its visible height grows to 86 while freezing and
    // shrinks while unfreezing.
    if( spriteId == 4 ) {
      switch (animState) {
        case ANIM_FREEZE:
          drawFreezeOverlay( animIndex, y + depthOffset );
          break;
        case ANIM_UNFREEZE:
          drawFreezeOverlay( 86 - animIndex, y + depthOffset );
          break;
        case ANIM_FROZEN:
          drawFreezeOverlay( 86, y + depthOffset );
          break;
      }
    }
    // The marker over npc 0 appears only while the world is in hidden mode and the scene is ready.
    if( world.hidden && npcId == 0 && SceneScript.ready ) {
      int magicFrame = MAGIC_FRAMES[GameMIDlet.frameCount % MAGIC_FRAMES.length];
      if( magicFrame >= 0 ) {
        drawMagicEffect( x + (width / 2), y, magicFrame, y + 50 );
      }
    }
    // Advances any running effect once per draw, so effect timing follows draw calls, not update
    // calls.
    drawEffect( x + 16, y - 40, y + depthOffset );
  }

  public static void drawBoxFlash(int flashX, int flashY, int frameIndex, int baseY, boolean show) {
    if( !show ) {
      return;
    }
    SpriteRenderer.queueImageFromBytes( 16, flashX - FLASH_OFFSETS[frameIndex][0], flashY + FLASH_OFFSETS[frameIndex][3], FLASH_SIZES[frameIndex], 36, (byte) 0, baseY );
  }

  /**
   * Copies the bottom visibleHeight rows of an 86-row, 105-wide region of image 169, so 43 shows
   * the lower half.
   */
  public void drawFreezeOverlay(int visibleHeight, int baseY) {
    SpriteRenderer.queueImageRegion( 169, drawX, drawY, 0, 86 - visibleHeight, 105, visibleHeight, 36, unflipped ? (byte) 0 : FLIP_X, baseY );
  }

  public void drawMagicEffect(int posX, int posY, int frameIndex, int baseY) {
    if( !visible ) {
      return;
    }
    SpriteRenderer.queueImageFromBytes( 119, posX - MAGIC_OFFSETS[frameIndex][0], posY + MAGIC_OFFSETS[frameIndex][3], MAGIC_SIZES[frameIndex], 36, (byte) 0, baseY );
  }
  /**
   * SPEED_TABLE holds divisors of the tile width: index 0 takes 16 updates per tile and index 4
   * just one. FREQ_TABLE holds updates per walk frame.
   */
  static byte[] SPEED_TABLE = {16, 8, 4, 2, 1};
  static byte[] FREQ_TABLE = {5, 4, 3, 2, 1};

  /**
   * Indices past the table are ignored; the new value reaches currentSpeed only at the next rest.
   */
  public void setSpeedIndex(int index) {
    if( index >= SPEED_TABLE.length ) {
      return;
    }
    speed = SPEED_TABLE[index];
  }

  public void setFrequencyIndex(int index) {
    if( index >= FREQ_TABLE.length ) {
      return;
    }
    moveInterval = FREQ_TABLE[index];
  }
  /**
   * stopRequested is set on key release and consumed at rest; moveRemain counts the tiles left in
   * scripted steps; actionPending marks a state whose end runs the callback; moved tells whether
   * the last tile step succeeded.
   */
  boolean stopRequested;
  int moveRemain;
  boolean scripted;
  boolean actionPending;
  boolean moved;

  /**
   * Ignored while another control is running or the scene is not ready. Key codes 50, 52, 54 and
   * 56 are the MIDP codes for keypad 2, 4, 6 and 8, and 48 for keypad 0.
   */
  public void onKey(int key) {
    if( walkingToTarget || actionPending || scripted ) {
      return;
    }
    if( !SceneScript.ready ) {
      return;
    }
    switch (key) {
      case -4: /* fall through */
      case 54:
        setNextState( ANIM_STEP );
        setDirection( 1 );
        cancelStop();
        break;
      case -3: /* fall through */
      case 52:
        setNextState( ANIM_STEP );
        setDirection( 3 );
        cancelStop();
        break;
      case -2: /* fall through */
      case 56:
        setNextState( ANIM_STEP );
        setDirection( 2 );
        cancelStop();
        break;
      case -1: /* fall through */
      case 50:
        setNextState( ANIM_STEP );
        setDirection( 0 );
        cancelStop();
        break;
      case 48:
        if( GameScreen.purchaseFlags[3] == 1 ) {
          world.hidden = !world.hidden;
        }
        break;
    }
  }

  public void cancelStop() {
    stopRequested = false;
    // Restarts the stand animation so the step chosen here starts from a fresh cycle index.
    if( animState == ANIM_STAND ) {
      animIndex = 0;
    }
  }

  public void onKeyReleased(int id) {
    if( !SceneScript.ready ) {
      return;
    }
    // Only releasing the most recently pressed key stops the actor; releasing another held key
    // does nothing.
    if( GameScreen.lastKey == id ) {
      stopRequested = true;
    }
  }

  public void setNextState(int state) {
    nextState = (byte) state;
  }

  /**
   * direction later becomes facing and dir becomes moveDir, both only at the next rest.
   */
  public void setDirection(int dir) {
    direction = dir;
    this.dir = dir;
  }

  public void startMove(int targetX, int targetY) {
    this.targetX = targetX;
    this.targetY = targetY;
    setNextState( ANIM_STEP );
    walkingToTarget = true;
  }

  /**
   * Walks remain tiles in moveDir, or the opposite way when turn is set; tick ends it and runs the
   * callback.
   */
  public void startSteps(boolean turn, int remain) {
    if( turn ) {
      dir = (moveDir + 2) % 4;
    }
    moveRemain = remain;
    setNextState( ANIM_STEP );
    scripted = true;
  }

  /**
   * The callback runs when the given state finishes, which only happens for the jump, freeze and
   * unfreeze states.
   */
  public void setPending(int state) {
    actionPending = true;
    setNextState( state );
  }

  /**
   * Tile and pixel positions are aligned, so the actor is at rest at once; the animation states
   * are left untouched.
   */
  public void teleport(int newX, int newY, int newDefault) {
    visible = true;
    x = newX;
    y = newY;
    moveDir = newDefault;
    dir = newDefault;
    direction = facing = newDefault;
    resetPosition();
  }
  int frameTick;
  static byte[][] EFFECT_SIZES = {{0, 12, 10, 9}, {10, 7, 16, 15}, {26, 0, 20, 21}, {46, 2, 20, 20}};
  /**
   * Nine draw steps map onto four source rectangles, so the last rectangle holds for six draws.
   */
  static byte[] EFFECT_FRAMES = {0, 1, 2, 3, 3, 3, 3, 3, 3};
  static byte[] EFFECT_OFFSET_X = {5, 6, 6, 6, 6, 6, 6, 6, 6};
  static byte[] EFFECT_OFFSET_Y = {0, 1, 0, 1, 0, 0, 0, 0, 0};
  static short[] EFFECT_IMAGES = {98, 99, 100, 101, 102};

  public void hide() {
    visible = false;
  }
  public static final byte ANIM_SHAKE = 3;
  public static final byte ANIM_UNFREEZE = 4;
  public static final byte ANIM_FROZEN = 5;
  public static final byte EFFECT_NONE = 0;
  public static final byte EFFECT_SPARK = 1;
  public static final byte EFFECT_SMOKE = 2;
  public static final byte EFFECT_BURST = 3;
  public static final byte EFFECT_FLASH = 4;
  boolean unflipped;

  public void tryMove(int stepX, int stepY) {
    // A step is refused when the map cell is blocked or another npc stands there; findNpcAt
    // returns -1 for none.
    if( world.viewport.isPassable( curX + stepX, curY + stepY ) && world.findNpcAt( curX + stepX, curY + stepY ) == -1 ) {
      curX += stepX;
      curY += stepY;
      moved = true;
    } else {
      moved = false;
    }
  }

  public void startEffect(int index) {
    effectIndex = index;
    effectFrame = 0;
  }

  /**
   * After nine draws the effect clears and runs the callback, so setCallback must come before
   * startEffect.
   */
  public void drawEffect(int posX, int posY, int layer) {
    if( effectIndex == -1 ) {
      return;
    }
    SpriteRenderer.queueImageFromBytes( EFFECT_IMAGES[effectIndex], posX - EFFECT_OFFSET_X[effectFrame], posY + EFFECT_OFFSET_Y[effectFrame], EFFECT_SIZES[EFFECT_FRAMES[effectFrame]], 36, (byte) 0, layer );
    if( ++effectFrame >= EFFECT_FRAMES.length ) {
      effectFrame = 0;
      effectIndex = -1;
      runCallback();
    }
  }

  public void setCallback(EventScript owner, String name) {
    callbackOwner = owner;
    callbackName = name;
  }

  /**
   * The owner and label are cleared after the jump so a later completion cannot fire the same
   * label again; the owner must be set before this runs.
   */
  public void runCallback() {
    callbackOwner.jumpTo( callbackName );
    callbackOwner = null;
    callbackName = null;
  }
}
