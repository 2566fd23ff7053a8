/*
 * Interprets one scripted event: its lines are split into trigger settings and a command body, the
 * body is turned into a tree of nested Vector blocks, and each game tick moves that tree forward
 * by one or more commands. update starts the event through checkTrigger and then calls execute,
 * which walks the tree and passes command lines to runCommand to act on the scene, battle, screen
 * and music classes. finishLine, reached through jumpTo with an absolute path such as "|4|5",
 * marks a line done and moves each block's step counter. Commands that wait on an actor, the
 * camera, a screen or a battle action leave their line in the "go" state and hand its path to
 * another object, so the script holds there until that path is finished through jumpTo. Conditions
 * and arithmetic are parsed by the static evaluateCondition and evaluateExpression, which read
 * game state through parseValue and share two static scratch flags.
 */
import java.util.Vector;

/**
 * Each instance holds one event's block tree and trigger settings; the static fields, such as the
 * wait counter and a queued scene change, are shared by every event.
 */
public class EventScript {
  static final String IF_TAG = "if";
  static final String ELSE_TAG = "else";
  static final String END_IF_TAG = "endIf";
  static final String SYNC_TAG = "sync";
  static final String END_SYNC_TAG = "endSync";
  static final String LOOP_TAG = "loop";
  static final String END_LOOP_TAG = "endLoop";
  /**
   * Progress states kept at index 1 of every block Vector and of every line entry: "ready" before
   * it starts, "go" once runCommand has started a line, and "end" once finishLine has completed
   * it.
   */
  static final String READY_STATE = "ready";
  static final String GO_STATE = "go";
  static final String END_STATE = "end";
  static final int FIRST_INDEX = 0;
  /**
   * Block type stored as a string at index 0 of a block: 1 runs its entries one after another, and
   * 0, built for sync, visits all of them on each call.
   */
  static final int BLOCK_SEQUENTIAL = 1;
  /**
   * Root block of the event. It is sequential, has no opener line, and its first entry sits at
   * index 3, so every path starts with a top-level index of 3 or more.
   */
  private Vector script = new Vector();
  public String eventName;
  /**
   * Index into SceneScript.sceneFlags. A negative id means the event has no flag, so no flag ever
   * blocks it and it re-arms after each run.
   */
  public int eventId;
  /**
   * Frames to wait, set by the "wait" command; it is static, so every event shares one value.
   */
  static int waitFrames;
  /**
   * Trigger kinds chosen by the header "condition" line; parseCondition sets one and checkTrigger
   * acts on it.
   */
  public static final int MODE_NONE = -1;
  public static final int MODE_AREA = 0;
  public static final int MODE_SPRITE = 1;
  public static final int MODE_NULL = 2;
  public static final int MODE_NEXT_AREA = 3;
  private int mode;
  private int[] spriteIndexes;
  /**
   * Four numbers from an area condition, passed to rectsOverlap after the probe point, with 1
   * already taken off the first.
   */
  private int[] areaBounds;
  /**
   * True while the block tree is being executed. checkTrigger sets it, and it is cleared when the
   * root block ends or when a "complete" command with a positive value runs.
   */
  boolean running;
  /**
   * Whether the probe point was inside the area at the last check. Because it starts true, an area
   * event only fires after the point has been outside and then comes back in.
   */
  boolean inArea = true;
  /**
   * When true, area triggers also need the OK key. A sprite condition clears it while the header
   * is read, and header lines are handled in order, so keyOK has to come after condition to keep
   * it.
   */
  public boolean keyRequired;
  /**
   * A scene change queued by setScene through queueScene; enterPendingScene applies it when a
   * later "complete" command runs.
   */
  static int pendingSceneId;
  static int pendingSpawnX;
  static int pendingSpawnY;
  static int pendingSpawnDir;
  static boolean scenePending;
  static boolean pendingSpawnVisible;
  /**
   * Set by endBattle; the next "complete" command clears it and changes the screen state.
   */
  static boolean battleBroken;
  /**
   * Scratch results of stripNegation and stripCaret. The evaluators copy them into locals at once
   * because their own recursive calls overwrite them.
   */
  private static boolean negated = false;
  private static boolean exprNegated = false;

  public void registerLine(String line) {
  }

  /**
   * Header lines set the name, id and trigger, and the remaining command lines become the root
   * block. The empty path prefix makes every entry's path begin with "|".
   */
  public EventScript(String[] lines) {
    String[] body = this.parseHeader(lines);
    if (body == null) {
      System.out.println("script error!!!");
    } else {
      this.script = this.buildBlocks(body, 0, body.length, "", BLOCK_SEQUENTIAL);
    }

  }

  /**
   * Runs once per tick and does nothing once the event's flag is nonzero. Otherwise an idle event
   * checks its trigger, and a running one moves its blocks forward in the same call. When the root
   * block reaches "end" the event stops; if the flag is still zero, every state and counter is
   * reset so the event can be triggered again.
   */
  public void update() {
    if (this.eventId < 0 || SceneScript.sceneFlags[this.eventId] == 0) {
      if (!this.running) {
        this.checkTrigger();
      }

      if (this.running) {
        this.execute(this.script);
        if (((String)this.script.elementAt(1)).equals("end")) {
          this.running = false;
          // The flag is checked again because a "complete" command run during execute may have set
          // it, in which case the finished tree is kept as it is.
          if (this.eventId < 0 || SceneScript.sceneFlags[this.eventId] == 0) {
            this.resetBlock(this.script);
          }
        }

      }
    }
  }

  /**
   * Moves the block tree forward like update does, but skips the trigger check and ignores
   * running, so a caller can drive the script directly. It still stops and resets the tree when
   * the root ends.
   */
  public void runPending() {
    if (this.eventId < 0 || SceneScript.sceneFlags[this.eventId] == 0) {
      this.execute(this.script);
      if (((String)this.script.elementAt(1)).equals("end")) {
        this.running = false;
        if (this.eventId < 0 || SceneScript.sceneFlags[this.eventId] == 0) {
          this.resetBlock(this.script);
        }
      }

    }
  }

  private void parseCondition(String condition) {
    // Only the text after the first space is used. For the single token that parseHeader passes,
    // indexOf returns -1 and the whole token is kept. Example: "area,10,20,16,16" gives kind
    // "area" and bounds {9, 20, 16, 16}.
    String argumentText = condition.substring(condition.indexOf(' ') + 1, condition.length());
    String[] args = split(argumentText, ",");
    String kind = args[0];
    if (kind.equals("area")) {
      this.mode = MODE_AREA;
      this.areaBounds = new int[]{parseIntValue(args[1]) - 1, parseIntValue(args[2]), parseIntValue(args[3]), parseIntValue(args[4])};
    } else if (kind.equals("nextArea")) {
      this.mode = MODE_NEXT_AREA;
      this.areaBounds = new int[]{parseIntValue(args[1]) - 1, parseIntValue(args[2]), parseIntValue(args[3]), parseIntValue(args[4])};
    } else if (kind.equals("sprite")) {
      // Every argument after the kind is a GameScene.npcs index; "sprite,3,5" watches actors 3 and
      // 5.
      this.spriteIndexes = new int[args.length - 1];

      for(int index = 0; index < this.spriteIndexes.length; ++index) {
        this.spriteIndexes[index] = parseIntValue(args[index + 1]);
      }

      this.mode = MODE_SPRITE;
      this.keyRequired = false;
    } else if (kind.equals("null")) {
      this.mode = MODE_NULL;
    } else {
      // Unknown kinds leave a mode that checkTrigger never starts.
      this.mode = MODE_NONE;
    }

  }

  /**
   * Decides whether an idle event should start, and starts it by setting running. It does nothing
   * while SceneScript.ready is false, or while the controlled actor's x and y are not exactly curX
   * and curY + 1.
   */
  private void checkTrigger() {
    if (!SceneScript.ready) {
      return;
    }

    int checkX = GameScene.npcs[GameScene.currentNpc].curX;
    int checkY = GameScene.npcs[GameScene.currentNpc].curY;
    if (GameScene.npcs[GameScene.currentNpc].x == checkX && GameScene.npcs[GameScene.currentNpc].y == checkY + 1) {
      // probe the tile in front of the player instead of the one it stands on
      if (this.mode == MODE_SPRITE || this.mode == MODE_NEXT_AREA || this.keyRequired) {
        // Offsets for each moveDir. Example: moveDir 1 with curX 40 and curY 64 probes (64, 56).
        // Any other direction keeps the actor's own point.
        switch(GameScene.npcs[GameScene.currentNpc].moveDir) {
          case 0:
            checkX = checkX + 8;
            checkY = checkY - 24;
            break;
          case 1:
            checkX = checkX + 24;
            checkY = checkY - 8;
            break;
          case 2:
            checkX = checkX + 8;
            checkY = checkY + 8;
            break;
          case 3:
            checkX = checkX - 8;
            checkY = checkY - 8;
            break;
          default:
            break;
        }
      }

      switch(this.mode) {
        case MODE_AREA:
        case MODE_NEXT_AREA:
          // Edge detection: leaving the area only clears inArea, and entering it starts the event.
          // Without keyOK, inArea turns true again, so the event waits for the next exit. With
          // keyOK, inArea stays false, so each OK press inside starts the event again once the
          // previous run has ended.
          if (this.inArea) {
            if (!SpriteRenderer.rectsOverlap(checkX, checkY, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
              this.inArea = false;
            }
          } else if (SpriteRenderer.rectsOverlap(checkX, checkY, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
            if (!this.keyRequired) {
              this.inArea = true;
              this.running = true;
            } else if (GameScreen.okPressed) {
              this.running = true;
            }
          }
          break;
        case MODE_SPRITE:
          if (this.spriteIndexes == null) {
            return;
          }

          if (!GameScreen.okPressed) {
            return;
          }

          // Starts on the first listed actor that is visible and whose 16 by 16 box at its x and y
          // overlaps the probe point according to rectsOverlap. OK must be pressed in the same
          // tick.
          for(int index = 0; index < this.spriteIndexes.length; ++index) {
            if (GameScene.npcs[this.spriteIndexes[index]].visible && SpriteRenderer.rectsOverlap(checkX, checkY, 0, 0, GameScene.npcs[this.spriteIndexes[index]].x, GameScene.npcs[this.spriteIndexes[index]].y, 16, 16)) {
              this.running = true;
              break;
            }
          }
          break;
        // A null condition starts as soon as the position test above passes.
        case MODE_NULL:
          this.running = true;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sorts script lines by their first word. An "event" or "battle" line sets eventName from the
   * second word; "id", "condition" and "keyOK" lines set trigger fields; and a first word
   * containing a dot marks a command, whose text after that word is kept in order. For example,
   * "3. move 1,40,64" keeps "move 1,40,64". Any other line is dropped, blank commands are skipped,
   * and the body may end up empty.
   */
  private String[] parseHeader(String[] lines) {
    Vector body = new Vector();

    for(int index = 0; index < lines.length; ++index) {
      String keyword = keywordOf(lines[index]);
      if (!keyword.equals("event") && !keyword.equals("battle")) {
        if (keyword.equals("id")) {
          this.eventId = parseIntValue(split(lines[index], " ")[1]);
        } else if (keyword.equals("condition")) {
          this.parseCondition(split(lines[index], " ")[1]);
        } else if (keyword.equals("keyOK")) {
          this.keyRequired = split(lines[index], " ")[1].equals("true");
        } else if (keyword.indexOf(".") != -1) {
          int start = lines[index].indexOf(" ") + 1;
          String command = lines[index].substring(start, lines[index].length()).trim();
          if (!command.equals("")) {
            this.registerLine(command);
            body.addElement(command);
          }
        }
      } else {
        this.eventName = split(lines[index], " ")[1];
      }
    }

    String[] result = new String[body.size()];
    body.copyInto(result);
    return result;
  }

  /**
   * Removes only ' ' characters and leaves tabs and other whitespace; if and loop conditions pass
   * through it, so "temp > 3" becomes "temp>3".
   */
  private static String stripSpaces(String text) {
    StringBuffer buffer = new StringBuffer();

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch != ' ') {
        buffer.append(ch);
      }
    }

    return buffer.toString();
  }

  // A block is a Vector of: block type, state, index of the current element, then its lines and sub-blocks.
  private Vector buildBlocks(String[] lines, int start, int end, String path, int blockType) {
    Vector block = new Vector();
    int position = 3;
    block.addElement("" + blockType);
    block.addElement("ready");
    block.addElement("3");
    // Nested blocks keep their opener line at index 3, so their body entries start at 4 and their
    // closer is the last entry. The root, built with start 0, has no opener.
    if (start > 0) {
      block.addElement(new String[]{lines[start - 1], "ready", path + "|" + position++});
    }

    // Example for the top-level lines a, "if x", b, endIf, c: the entries are a at |3, an if block
    // at |4 holding "if x" at |4|3, b at |4|4 and endIf at |4|5, and then c at |5.
    for(int index = start; index < end; ++index) {
      String childPath = path + "|" + position++;
      String keyword = keywordOf(lines[index]);
      // Each opener's sub-block runs from the opener through its matching closer, and the loop
      // index then jumps to the closer so those lines are not added twice. sync builds a type 0
      // block; {, if and loop build type 1 blocks.
      if (matchCode(keyword, "{") == 0) {
        int close = this.findMatchingEnd(lines, index, "{", "}");
        block.addElement(this.buildBlocks(lines, index + 1, close + 1, childPath, BLOCK_SEQUENTIAL));
        index = close;
      } else if (matchCode(keyword, "if") == 0) {
        int close = this.findMatchingEnd(lines, index, "if", "endIf");
        block.addElement(this.buildBlocks(lines, index + 1, close + 1, childPath, BLOCK_SEQUENTIAL));
        index = close;
      } else if (matchCode(keyword, "loop") == 0) {
        int close = this.findMatchingEnd(lines, index, "loop", "endLoop");
        block.addElement(this.buildBlocks(lines, index + 1, close + 1, childPath, BLOCK_SEQUENTIAL));
        index = close;
      } else if (matchCode(keyword, "sync") == 0) {
        int close = this.findMatchingEnd(lines, index, "sync", "endSync");
        block.addElement(this.buildBlocks(lines, index + 1, close + 1, childPath, 0));
        index = close;
      } else {
        block.addElement(new String[]{lines[index], "ready", childPath});
      }
    }

    return block;
  }

  /**
   * Returns the index of this block's own else line. Else lines inside nested blocks sit in child
   * Vectors and are not seen. Returns -1 when there is none.
   */
  private int findElse(Vector block) {
    for(int index = 3; index < block.size(); ++index) {
      Object element = block.elementAt(index);
      if (!(element instanceof Vector) && matchCode(keywordOf(((String[])element)[0]), "else") == 0) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Counts depth from the opener itself, so the opener makes the depth 1 and the closer that
   * brings it back to 0 is returned. Nested pairs of the same tags are skipped, and other block
   * kinds are ignored. Returns -1 when no closer balances the opener.
   */
  private int findMatchingEnd(String[] lines, int start, String openTag, String closeTag) {
    int depth = 0;

    for(int index = start; index < lines.length; ++index) {
      String keyword = keywordOf(lines[index]);
      if (matchCode(keyword, openTag) == 0) {
        ++depth;
      } else if (matchCode(keyword, closeTag) == 0) {
        --depth;
        if (depth == 0) {
          return index;
        }
      }
    }

    return -1;
  }

  /**
   * Finishes the line at an absolute path, always resolved from the root block. It is public so
   * that an object which was handed a path can let the script continue.
   */
  public void jumpTo(String path) {
    this.finishLine(this.script, path);
  }

  // Marks the line addressed by the "|"-separated index path as finished and returns the block's new state.
  private String finishLine(Vector block, String path) {
    if (block.size() <= 0) {
      return "end";
    } else {
      // Paths begin with "|". The number after it indexes this block, and the rest, from the next
      // "|", is passed down. Example: "|4|5" gives target 4 here and passes "|5" to the child at
      // index 4.
      int separator = path.indexOf('|', 1);
      if (separator == -1) {
        separator = path.length();
      }

      int blockType = parseIntValue((String)block.elementAt(0));
      int target = parseIntValue(path.substring(1, separator));
      switch(blockType) {
        // A sync block is "end" only when every body entry, from index 4 up to the one before the
        // closer, is finished. The opener and the closer are not checked.
        case 0: {
          String state = "end";

          for(int index = 4; index < block.size() - 1; ++index) {
            Object element = block.elementAt(index);
            if (element instanceof Vector) {
              Vector child = (Vector)element;
              if (index == target) {
                if (!this.finishLine(child, path.substring(separator, path.length())).equals("end")) {
                  state = "ready";
                }
              } else if (!((String)child.elementAt(1)).equals("end")) {
                state = "ready";
              }
            } else {
              String[] line = (String[])element;
              if (index == target) {
                line[1] = "end";
              }

              if (!line[1].equals("end")) {
                state = "ready";
              }
            }
          }

          block.setElementAt(state, 1);
          return state;
        }
        // Finishing an entry moves the step counter at index 2 by one, and a child block only
        // counts once it reports "end". The block itself ends when the finished entry is its last
        // one, which for a nested block is the closer line.
        case BLOCK_SEQUENTIAL: {
          Object element = block.elementAt(target);
          if (element instanceof Vector) {
            if (this.finishLine((Vector)element, path.substring(separator, path.length())).equals("end")) {
              block.setElementAt("" + (parseIntValue((String)block.elementAt(2)) + 1), 2);
              if (target == block.size() - 1) {
                block.setElementAt("end", 1);
                return "end";
              }

              return "ready";
            }

            return "ready";
          }

          block.setElementAt("" + (parseIntValue((String)block.elementAt(2)) + 1), 2);
          ((String[])block.elementAt(target))[1] = "end";
          if (target == block.size() - 1) {
            block.setElementAt("end", 1);
            return "end";
          }

          return "ready";
        }
        default:
          return "end";
      }
    }
  }

  // Type 0 blocks run all their children together; type 1 blocks step through them one at a time.
  private void execute(Vector block) {
    if (block.size() <= 0) {
      return;
    }

    // A finished block returns here, so repeated calls on a finished subtree change nothing.
    if (((String)block.elementAt(1)).equals("end")) {
      return;
    }

    switch(parseIntValue((String)block.elementAt(0))) {
      case 0:
        // Every body entry is visited on each call. runCommand only starts lines that are still
        // "ready", so lines already started are not run again.
        for(int index = 4; index < block.size() - 1; ++index) {
          Object element = block.elementAt(index);
          if (element instanceof Vector) {
            this.execute((Vector)element);
          } else {
            this.runCommand((String[])element);
          }
        }
        break;
      case BLOCK_SEQUENTIAL: {
        // The step counter names the single entry to act on in this call.
        int current = parseIntValue((String)block.elementAt(2));
        Object element = block.elementAt(current);
        if (element instanceof Vector) {
          this.execute((Vector)element);
          break;
        }

        String line = ((String[])element)[0];
        String keyword = keywordOf(line);
        // A loop line checks its condition again on each pass. When it is true, every entry in the
        // block is reset and the step moves to the next entry. When it is false, the step jumps to
        // the closer, and finishing the closer ends the loop block.
        if (keyword.equals("loop")) {
          if (evaluateCondition(stripSpaces(this.extractArgs(line)))) {
            this.resetBlock(block);
            block.setElementAt("" + (current + 1), 2);
            this.execute(block);
            break;
          }

          int last = block.size() - 1;
          block.setElementAt("" + last, 2);
          this.jumpTo(((String[])block.elementAt(last))[2]);
          return;
        }

        // A true condition runs the lines after if. A false one skips to the line after this
        // block's else, or, with no else, finishes the closer at once so the block ends.
        if (keyword.equals("if")) {
          String condition = this.extractArgs(line);
          int next;
          if (evaluateCondition(stripSpaces(condition))) {
            next = current + 1;
          } else {
            int elseIndex = this.findElse(block);
            if (elseIndex == -1) {
              int last = block.size() - 1;
              block.setElementAt("" + last, 2);
              this.jumpTo(((String[])block.elementAt(last))[2]);
              return;
            }

            next = elseIndex + 1;
          }

          block.setElementAt("" + next, 2);
          this.execute(block);
          break;
        }

        if (!keyword.equals("sync") && !keyword.equals("{")) {
          // Meeting else means the true branch has finished, so the rest of the block is skipped
          // by finishing its closer.
          if (keyword.equals("else")) {
            int last = block.size() - 1;
            block.setElementAt("" + last, 2);
            this.jumpTo(((String[])block.elementAt(last))[2]);
            break;
          }

          if (!keyword.equals("endSync") && !keyword.equals("}") && !keyword.equals("endIf")) {
            // endLoop sends the step back to index 3, the loop line, whose condition then decides
            // between another pass and leaving the loop.
            if (keyword.equals("endLoop")) {
              block.setElementAt("" + 3, 2);
              this.execute(block);
              break;
            }

            // Any other line is a command. runCommand either finishes it at once or leaves it "go"
            // until its path is finished later.
            this.runCommand((String[])element);
            break;
          }

          // A closer line finishes through jumpTo. A closer built by buildBlocks is its block's
          // last entry, so this ends the block and moves the parent's counter.
          block.setElementAt("" + (parseIntValue((String)block.elementAt(2)) + 1), 2);
          this.jumpTo(((String[])element)[2]);
          break;
        }

        // Reached for sync and { lines: the opener is stepped over and the next entry runs in the
        // same call.
        block.setElementAt("" + (parseIntValue((String)block.elementAt(2)) + 1), 2);
        this.execute(block);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Puts a block and all its nested blocks back to "ready" with step 3 and every line "ready", so
   * the tree can run again from the start. The type at index 0 is kept.
   */
  private void resetBlock(Vector block) {
    for(int index = 0; index < block.size(); ++index) {
      Object element = block.elementAt(index);
      switch(index) {
        case 0:
          break;
        case 1:
          block.setElementAt("ready", 1);
          break;
        case 2:
          block.setElementAt("3", 2);
          break;
        default:
          if (element instanceof Vector) {
            this.resetBlock((Vector)element);
          } else {
            ((String[])element)[1] = "ready";
          }
      }
    }

  }

  /**
   * Runs a line only from "ready", and sets "go" first so later calls treat it as started. Most
   * commands act and then finish their line through jumpTo at the bottom. Commands that wait hand
   * the line's path to an actor, the viewport, GameScreen, GameScene or Battle and return at once.
   * Their line stays "go", so the block holds on it until that path is finished.
   */
  private void runCommand(String[] command) {
    if (command[1].equals("ready")) {
      command[1] = "go";
      String keyword = keywordOf(command[0]);
      // ctrl is not part of the else-if chain below. After it no other branch matches, so the line
      // still finishes at the bottom.
      if (keyword.equals("ctrl")) {
        SceneScript.ready = parseBoolean(split(command[0], " ")[1]);
        stopPlayer();
      }

      if (keyword.equals("autoBattle")) {
        Battle.scriptActionRunning = parseBoolean(split(command[0], " ")[1]);
      } else if (keyword.equals("set")) {
        // set name,expression: the expression is evaluated and stored by assignVariable.
        String[] args = split(split(command[0], " ")[1], ",");
        this.assignVariable(args[0], args[1]);
      } else if (keyword.equals("setNpcInitPos")) {
        String[] args = split(split(command[0], " ")[1], ",");
        // The actor index is read from between the brackets of the first argument, as in "npc[2]",
        // and the next three arguments fill that actor's three stored values.
        int open = args[0].indexOf("[");
        int close = args[0].indexOf("]");
        int npc = parseIntValue(args[0].substring(open + 1, close));
        SceneScript.npcInitPos[npc][0] = parseShortValue(args[1]);
        SceneScript.npcInitPos[npc][1] = parseShortValue(args[2]);
        SceneScript.npcInitPos[npc][2] = parseShortValue(args[3]);
      } else if (keyword.equals("debug")) {
        int space = command[0].indexOf(" ");
        GameScreen.showNotice(this.expandTemplates(command[0].substring(space, command[0].length()).trim()), 1);
      } else if (keyword.equals("complete")) {
        // Any nonzero value makes update skip this event from then on, and a positive one also
        // clears running at once. Events without an id record nothing. A scene queued by setScene
        // and a battle broken by breakBattle are both acted on here.
        int value = parseIntValue(split(command[0], " ")[1]);
        if (this.eventId >= 0) {
          SceneScript.sceneFlags[this.eventId] = (short)value;
          if (value > 0) {
            this.running = false;
          }
        }

        if (scenePending) {
          enterPendingScene();
        }

        if (battleBroken) {
          battleBroken = false;
          GameScreen.changeState((byte)48);
        }
      } else if (keyword.equals("move")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        int targetX = parseIntValue(args[1]);
        int targetY = parseIntValue(args[2]);
        GameScene.npcs[npc].setCallback(this, command[2]);
        GameScene.npcs[npc].startMove(targetX, targetY);
        return;
      } else if (keyword.equals("wait")) {
        // Only the second argument is used, and the line finishes at once without waiting here.
        waitFrames = parseIntValue(split(split(command[0], " ")[1], ",")[1]);
      } else if (keyword.equals("npcAppear")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        // The second argument is not read. The third and fourth are the position, and the fifth is
        // the direction name.
        int posX = parseIntValue(args[2]);
        int posY = parseIntValue(args[3]);
        int dir = Actor.indexOfDir(args[4]);
        GameScene.npcs[npc].teleport(posX, posY, dir);
      } else if (keyword.equals("npcDisappear")) {
        int npc = parseIntValue(split(split(command[0], " ")[1], ",")[0]);
        GameScene.npcs[npc].hide();
      } else if (keyword.equals("setDir")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        int dir = Actor.indexOfDir(args[1]);
        GameScene.npcs[npc].setDirection(dir);
      } else if (keyword.equals("setFace")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        int face = parseIntValue(args[1]);
        // Faces 0 to 4 start an effect and wait for it; any other value finishes the line at once.
        if (face >= 0 && face <= 4) {
          GameScene.npcs[npc].startEffect(face);
          GameScene.npcs[npc].setCallback(this, command[2]);
          return;
        }
      } else if (keyword.equals("step")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        boolean turnBack = parseBoolean(args[1]);
        int steps = parseIntValue(args[2]);
        // When the fourth argument is true, the steps are taken by the controlled actor instead of
        // the one named in the first argument.
        int target = parseBoolean(args[3]) ? GameScene.currentNpc : npc;
        GameScene.npcs[target].startSteps(turnBack, steps);
        GameScene.npcs[target].setCallback(this, command[2]);
        return;
      } else if (keyword.equals("showAction")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        // jump, freeze and unfreeze set a pending action and wait. stop halts the actor and
        // finishes, attack finishes without acting, and any other word returns with the line left
        // "go".
        if (args[1].equals("jump")) {
          GameScene.npcs[npc].setPending(2);
          GameScene.npcs[npc].setCallback(this, command[2]);
          return;
        }

        if (args[1].equals("freeze")) {
          GameScene.npcs[npc].setPending(3);
          GameScene.npcs[npc].setCallback(this, command[2]);
          return;
        }

        if (args[1].equals("unfreeze")) {
          GameScene.npcs[npc].setPending(4);
          GameScene.npcs[npc].setCallback(this, command[2]);
          return;
        }

        if (!args[1].equals("attack")) {
          if (!args[1].equals("stop")) {
            return;
          }

          GameScene.npcs[npc].setNextState(0);
          GameScene.npcs[npc].animIndex = 0;
        }
      } else if (keyword.equals("showText")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int face = parseIntValue(args[0]);
        int side = parseIntValue(args[1]);
        String title = args[2];
        StringBuffer text = new StringBuffer();

        // The message is every argument from the fourth on, joined again with commas because split
        // cut it apart at each comma. split also dropped empty pieces, so "a,,b" in the text
        // becomes "a,b".
        for(int index = 3; index < args.length; ++index) {
          text.append(args[index]);
          if (index != args.length - 1) {
            text.append(",");
          }
        }

        GameScreen.showMessage(face, side, title, text.toString(), false);
        stopPlayer();
      } else if (keyword.equals("showBattleText")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int face = parseIntValue(args[0]);
        int side = parseIntValue(args[1]);
        String title = args[2];
        StringBuffer text = new StringBuffer();

        for(int index = 3; index < args.length; ++index) {
          text.append(args[index]);
          if (index != args.length - 1) {
            text.append(",");
          }
        }

        GameScreen.showMessage(face, side, title, text.toString(), true);
      } else if (keyword.equals("showChoice")) {
        String[] args = split(split(command[0], " ")[1], ",");
        boolean cancelable = parseBoolean(args[0]);
        // Only the prompt gets placeholder expansion; the options, from the third argument on, are
        // used as written.
        String prompt = this.expandTemplates(args[1]);
        String[] options = new String[args.length - 2];

        for(int index = 0; index < options.length; ++index) {
          options[index] = args[index + 2];
        }

        GameScene.showDialog(prompt, options, cancelable);
        stopPlayer();
      } else if (keyword.equals("setScene")) {
        String[] args = split(split(command[0], " ")[1], ",");
        // The arguments are scene id, spawn x, spawn y, direction name and visibility. The scene
        // is only queued here; the change itself happens at a later "complete" command.
        queueScene(parseIntValue(args[0]), parseIntValue(args[1]), parseIntValue(args[2]), Actor.indexOfDir(args[3]), parseBoolean(args[4]));
        stopPlayer();
        SceneScript.ready = false;
      } else if (keyword.equals("setCamera")) {
        GameScene.cameraLocked = false;
        String[] args = split(split(command[0], " ")[1], ",");
        // One argument makes that actor the one followed by the camera, and two arguments set a
        // fixed camera point. Either way the line waits for the viewport.
        if (args.length == 1) {
          GameScene.currentNpc = (byte)parseIntValue(args[0]);
        } else {
          int cameraX = parseIntValue(args[0]);
          int cameraY = parseIntValue(args[1]);
          GameScene.cameraX = cameraX;
          GameScene.cameraY = cameraY;
          GameScene.cameraLocked = true;
        }

        GameScene.viewport.setPendingEvent(this, command[2]);
        Screen.waitingForCamera = true;
        stopPlayer();
        return;
      } else if (keyword.equals("gameOver")) {
        GameScene.endGame();
      } else if (keyword.equals("setTeam")) {
        String[] args = split(split(command[0], " ")[1], ",");
        byte[] team = new byte[args.length];

        for(int index = 0; index < team.length; ++index) {
          team[index] = (byte)parseIntValue(args[index]);
        }

        GameScene.partyIds = team;
      } else if (keyword.equals("initEmy")) {
        String[] args = split(split(command[0], " ")[1], ",");
        GameScene.queueEnemy(parseIntValue(args[0]), parseIntValue(args[1]));
      } else if (keyword.equals("setBattle")) {
        String[] args = split(split(command[0], " ")[1], ",");
        boolean noFlee = parseBoolean(args[0]);
        boolean storyBattle = parseBoolean(args[1]);
        // A third argument of "null" leaves the id list alone; otherwise every argument from the
        // third on is passed to setActiveIds.
        if (!args[2].equals("null")) {
          String[] ids = new String[args.length - 2];

          for(int index = 0; index < ids.length; ++index) {
            ids[index] = args[index + 2];
          }

          SceneScript.setActiveIds(ids);
        }

        GameScene.startQueuedBattle(noFlee, storyBattle);
        stopPlayer();
      } else if (keyword.equals("breakBattle")) {
        endBattle();
      } else if (keyword.equals("addLog")) {
        GameScene.addTask(split(split(command[0], " ")[1], ",")[0]);
      } else if (keyword.equals("delLog")) {
        GameScene.removeTask(split(command[0], " ")[1]);
      } else if (keyword.equals("changeSkill")) {
        String[] args = split(split(command[0], " ")[1], ",");
        boolean add = args[0].equals("add");
        GameScene.changeSkill(parseIntValue(args[1]), parseIntValue(args[2]), add);
        GameScreen.setPendingCallback(this, command[2]);
        return;
      } else if (keyword.equals("changeEquip")) {
        String[] args = split(split(command[0], " ")[1], ",");
        // Only "add" is handled, and it waits on the screen; any other first word finishes the
        // line with no change.
        if (args[0].equals("add")) {
          int id = parseIntValue(args[1]);
          int count = parseIntValue(args[2]);
          GameScene.addItemCount(GameScene.ownedEquips, GameScene.equips, id, count, true);
          GameScreen.setPendingCallback(this, command[2]);
          return;
        }
      } else if (keyword.equals("changeItem")) {
        String[] args = split(split(command[0], " ")[1], ",");
        if (args[0].equals("add")) {
          int id = parseIntValue(args[1]);
          int count = parseIntValue(args[2]);
          GameScene.addItemCount(GameScene.ownedItems, GameScene.items, id, count, true);
          GameScreen.setPendingCallback(this, command[2]);
          return;
        }
      } else if (keyword.equals("changeExp")) {
        String[] args = split(split(command[0], " ")[1], ",");
        if (args[0].equals("add")) {
          int hero = parseIntValue(args[1]);
          int amount = parseIntValue(args[2]);
          GameScene.heroes[hero].exp += amount;
        }
      } else if (keyword.equals("changeMoney")) {
        String[] args = split(split(command[0], " ")[1], ",");
        boolean add = args[0].equals("add");
        int amount = parseIntValue(args[1]);
        GameScene.addGold(add ? amount : -amount);
        GameScreen.setPendingCallback(this, command[2]);
        return;
      } else if (keyword.equals("changeTaskItem")) {
        String[] args = split(split(command[0], " ")[1], ",");
        boolean add = args[0].equals("add");
        int id = parseIntValue(args[1]);
        int count = parseIntValue(args[2]);
        // Adding waits on the screen; removing consumes the items and finishes at once.
        if (add) {
          GameScene.addItemCount(GameScene.ownedTaskItems, GameScene.taskItems, id, count, true);
          GameScreen.setPendingCallback(this, command[2]);
          return;
        }

        GameScene.consumeItem(GameScene.ownedTaskItems, id, count);
      } else if (keyword.equals("showEffect")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int effect = parseIntValue(args[0]);
        // Half a tile is added to the x. A fourth argument of 0 passes 0, and any other value
        // passes 1.
        GameScene.addEffect(parseIntValue(args[1]) + Screen.tileWidth / 2, parseIntValue(args[2]), effect, parseIntValue(args[3]) == 0 ? 0 : 1);
      } else if (keyword.equals("random")) {
        String[] args = split(split(command[0], " ")[1], ",");
        // The arguments are target name, low and high. The drawn value is turned into text and
        // parsed again by assignVariable.
        int value = randomBetween(parseIntValue(args[1]), parseIntValue(args[2]));
        this.assignVariable(args[0], value + "");
      } else if (keyword.equals("showCG")) {
        String[] args = split(split(command[0], " ")[1], ",");
        GameScene.showCG(parseIntValue(args[0]), args[1]);
      } else if (keyword.equals("aside")) {
        int space = command[0].indexOf(" ");
        GameScreen.showNotice(command[0].substring(space, command[0].length()).trim(), 0);
        GameScreen.setPendingCallback(this, command[2]);
        return;
      } else if (keyword.equals("changeSpeed")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        int value = parseIntValue(args[1]);
        GameScene.npcs[npc].setSpeedIndex(value);
      } else if (keyword.equals("changeFrequency")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int npc = parseIntValue(args[0]);
        int value = parseIntValue(args[1]);
        GameScene.npcs[npc].setFrequencyIndex(value);
      } else if (keyword.equals("filmStart")) {
        GameScene.letterboxSpeed = 1;
        SceneScript.ready = false;
        stopPlayer();
        GameScene.setFilmCallback(this, command[2]);
        return;
      } else if (keyword.equals("filmEnd")) {
        GameScene.letterboxSpeed = -1;
        GameScene.setFilmCallback(this, command[2]);
        return;
      } else if (keyword.equals("buyEquip")) {
        String[] args = split(split(command[0], " ")[1], ",");
        short[] ids = new short[args.length];

        for(int index = 0; index < args.length; ++index) {
          ids[index] = (short)parseIntValue(args[index]);
        }

        GameScreen.instance.openEquipShop(ids);
        stopPlayer();
      } else if (keyword.equals("buyItem")) {
        String[] args = split(split(command[0], " ")[1], ",");
        short[] ids = new short[args.length];

        for(int index = 0; index < args.length; ++index) {
          ids[index] = (short)parseIntValue(args[index]);
        }

        GameScreen.instance.openItemShop(ids);
        stopPlayer();
      } else if (keyword.equals("sellItem")) {
        GameScreen.instance.openItemSellList();
      } else if (keyword.equals("sellEquip")) {
        GameScreen.instance.openEquipSellList();
      } else if (keyword.equals("rest")) {
        for(int index = 0; index < GameScene.heroes.length; ++index) {
          GameScene.heroes[index].hp = GameScene.heroes[index].getMaxHp();
          GameScene.heroes[index].mp = GameScene.heroes[index].getMaxMp();
        }
      } else if (keyword.equals("save")) {
        // no action
      } else if (keyword.equals("action")) {
        String[] args = split(split(command[0], " ")[1], ",");
        Battle.startScriptAction(parseIntValue(args[0]), parseIntValue(args[1]), parseIntValue(args[2]));
        Battle.setCallback(this, command[2]);
        return;
      } else if (keyword.equals("changeLevel")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int hero = parseIntValue(args[0]);
        int level = parseIntValue(args[1]);
        GameScene.heroes[hero].levelUp(level);
      } else if (keyword.equals("changeBGM")) {
        String[] args = split(split(command[0], " ")[1], ",");
        // Track numbers in scripts start at 1. A loop count of 0 releases the player instead of
        // playing a track.
        int track = parseIntValue(args[0]) - 1;
        int loops = parseIntValue(args[1]);
        if (loops == 0) {
          MusicPlayer.release();
        } else {
          MusicPlayer.play(track, loops);
        }
      } else if (keyword.equals("randomEquip") || keyword.equals("randomItem")) {
        // no action
      } else if (keyword.equals("chargePoint")) {
        GameScreen.buyItem(parseIntValue(split(split(command[0], " ")[1], ",")[0]));
      } else if (keyword.equals("showGame")) {
        GameScene.mapShown = parseBoolean(split(command[0], " ")[1]);
      } else if (keyword.equals("setEquips")) {
        String[] args = split(split(command[0], " ")[1], ",");
        int hero = parseIntValue(args[0]);

        // Reads one argument per equipment slot after the hero index, so the line needs at least
        // as many ids as the hero has slots.
        for(int slot = 0; slot < GameScene.heroes[hero].equipSlots.length; ++slot) {
          GameScene.heroes[hero].equipSlots[slot] = (short)parseIntValue(args[slot + 1]);
        }
      } else if (keyword.equals("shake")) {
        Screen.shakeTime = parseIntValue(split(split(command[0], " ")[1], ",")[0]);
      } else if (keyword.equals("setWeather")) {
        Screen.applyWeather(parseIntValue(split(split(command[0], " ")[1], ",")[0]));
      } else if (keyword.equals("meteor")) {
        GameScene.initStars();
      }

      // Commands that do not wait finish here, which lets the enclosing block step on at its next
      // call.
      this.jumpTo(command[2]);
    }
  }

  /**
   * Returns a value from low up to but not including high, whatever order the bounds come in.
   * Equal bounds return that value and so avoid a remainder by zero. Example: (5, 2) swaps to 2
   * and 5 and yields 2, 3 or 4. The unsigned shift clears the sign bit, so the remainder is never
   * negative.
   */
  public static int randomBetween(int low, int high) {
    if (low == high) {
      return low;
    } else {
      if (low > high) {
        int swap = low;
        low = high;
        high = swap;
      }

      return (GameScene.random.nextInt() >>> 1) % (high - low) + low;
    }
  }

  /**
   * Puts the controlled actor into state 0 with animation frame 0; it runs before dialogs, shops,
   * battles and scene changes.
   */
  public static void stopPlayer() {
    GameScene.npcs[GameScene.currentNpc].setNextState(0);
    GameScene.npcs[GameScene.currentNpc].animIndex = 0;
  }

  /**
   * Stores a scene change for enterPendingScene, which a "complete" command calls while
   * scenePending is set.
   */
  public static void queueScene(int sceneId, int spawnX, int spawnY, int spawnDir, boolean visible) {
    pendingSceneId = sceneId;
    pendingSpawnX = spawnX;
    pendingSpawnY = spawnY;
    pendingSpawnDir = spawnDir;
    scenePending = true;
    pendingSpawnVisible = visible;
  }

  public static void enterPendingScene() {
    GameScene.setPendingSpawn(pendingSpawnX, pendingSpawnY, pendingSpawnDir, pendingSpawnVisible);
    GameScene.startLevel(pendingSceneId);
  }

  /**
   * Sets battleResult to 1, which isWin reads as true, and marks the next "complete" command to
   * change the screen state.
   */
  public static void endBattle() {
    battleBroken = true;
    Battle.battleResult = 1;
  }

  /**
   * Splits at every occurrence of the separator, drops a carriage return just before each cut,
   * trims each piece and discards empty ones, so positions shift when a field is blank. Example:
   * "a, ,b" split on "," gives {"a", "b"}. Text with no separator gives one token, and empty text
   * gives none.
   */
  public static String[] splitTokens(String text, String separator) {
    Vector tokens = new Vector();
    int start = 0;
    boolean done = false;

    while(!done) {
      int found = text.indexOf(separator, start);
      if (found == -1) {
        found = text.length();
        done = true;
      }

      int end = found;
      if (found > 0 && text.charAt(found - 1) == '\r') {
        end = found - 1;
      }

      String token = text.substring(start, end).trim();
      if (!token.equals("")) {
        tokens.addElement(token);
      }

      start = found + 1;
    }

    String[] result = new String[tokens.size()];
    tokens.copyInto(result);
    return result;
  }

  /**
   * Returns the text before the first space, or the whole line. Nothing is trimmed, so a leading
   * space gives an empty keyword.
   */
  private String keywordOf(String line) {
    String keyword;
    if (line.indexOf(' ') != -1) {
      keyword = line.substring(0, line.indexOf(' '));
    } else {
      keyword = line.substring(0, line.length());
    }

    return keyword;
  }

  public static String[] split(String text, String separator) {
    return splitTokens(text, separator);
  }

  public static int parseIntValue(String text) {
    return parseValue(text);
  }

  /**
   * Unlike parseIntValue, it accepts only numeric text; a named value throws
   * NumberFormatException.
   */
  public static short parseShortValue(String text) {
    return Short.parseShort(text);
  }

  /**
   * Gives 0 for an exact, case-sensitive match and 1 otherwise, so callers test for == 0.
   */
  private int matchCode(String text, String tag) {
    return text.equals(tag) ? 0 : 1;
  }

  /**
   * Returns the text from the first space, which is kept, up to the first carriage return or the
   * end. Callers remove the spaces afterwards.
   */
  private String extractArgs(String line) {
    int space = line.indexOf(' ');
    int end = line.indexOf('\r');
    if (end == -1) {
      end = line.length();
    }

    return line.substring(space, end);
  }

  // '&' is logical and, '@' is logical or
  private static int findLogicalOp(String text) {
    int depth = 0;

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch == '(') {
        ++depth;
      } else if (ch == ')') {
        --depth;
      }

      // The first top-level operator after index 0 splits the text, so the right side holds the
      // rest of the chain and neither operator binds tighter: "a&b@c" means a and (b or c).
      if (index > 0 && depth == 0 && (ch == '&' || ch == '@')) {
        return index;
      }
    }

    return -1;
  }

  // '~' means not equal
  private static boolean evaluateComparison(String text) {
    int opIndex = -1;

    // The last comparison character in the text is taken as the operator. Both sides are read by
    // parseValue, so each must be a number, an array reference or a named value, with no
    // arithmetic. Example: "choice=1" compares GameScreen.optionIndex with 1.
    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch == '>' || ch == '<' || ch == '=' || ch == '~') {
        opIndex = index;
      }
    }

    if (opIndex == -1) {
      // Without an operator the text is a boolean name. If it contains '!', its first character is
      // dropped and the result inverted, as in "!KEY_OK".
      if (text.indexOf('!') != -1) {
        return !parseBoolean(text.substring(1, text.length()));
      } else {
        return parseBoolean(text);
      }
    } else {
      String left = text.substring(0, opIndex);
      String right = text.substring(opIndex + 1, text.length());
      boolean result = false;
      switch(text.charAt(opIndex)) {
        case '<':
          result = parseValue(left) < parseValue(right);
          break;
        case '=':
          result = parseValue(left) == parseValue(right);
          break;
        case '>':
          result = parseValue(left) > parseValue(right);
          break;
        case '~':
          result = parseValue(left) != parseValue(right);
          break;
        default:
          break;
      }

      return result;
    }
  }

  /**
   * Removes leading '!' characters and the parentheses of a group that spans the whole text. An
   * odd count sets negated and returns the group with its parentheses, so the caller inverts a
   * recursive evaluation that then strips them. An even count, zero included, returns the inside
   * of the group. Text that is not one enclosing group comes back unchanged, with negated false.
   */
  private static String stripNegation(String text, int start, int end) {
    String part = text.substring(start, end);
    int depth = 0;
    negated = false;
    int bangs = 0;

    for(int index = 0; index < part.length() && part.charAt(index) == '!' && index == bangs; ++index) {
      ++bangs;
    }

    if (part.charAt(bangs) != '(') {
      return part;
    } else {
      ++depth;

      for(int index = bangs + 1; index < part.length(); ++index) {
        char ch = part.charAt(index);
        if (ch == '(') {
          ++depth;
        } else if (ch == ')') {
          --depth;
        }

        // A depth of 0 before the last character means the first group closes early, as in
        // "(a)&(b)", so the parentheses do not enclose the whole text.
        if (depth == 0 && index < part.length() - 1) {
          return part;
        }
      }

      negated = bangs % 2 != 0;
      if (negated) {
        return part.substring(bangs, part.length());
      } else {
        return part.substring(bangs + 1, part.length() - 1);
      }
    }
  }

  /**
   * Evaluates a condition that has no spaces, copying negated at once because the recursive calls
   * reset it. Example: "!(a=1&b=2)" becomes "(a=1&b=2)" with negate set. No top-level operator is
   * found, so it recurses; there the parentheses are dropped, the text splits at '&', and the
   * combined result is inverted.
   */
  public static synchronized boolean evaluateCondition(String condition) {
    boolean result = false;
    String inner = stripNegation(condition, 0, condition.length());
    boolean negate = negated;
    int opIndex = findLogicalOp(inner);
    if (opIndex == -1) {
      boolean compound = false;

      for(int index = 0; index < inner.length(); ++index) {
        char ch = inner.charAt(index);
        if (ch == '&' || ch == '@' || ch == '(') {
          compound = true;
          break;
        }
      }

      // A leftover '(' or operator means the text needs another round, typically a group whose
      // parentheses were kept for negation.
      if (compound) {
        if (negate) {
          return !evaluateCondition(inner);
        }

        return evaluateCondition(inner);
      } else {
        if (negate) {
          return !evaluateComparison(inner);
        }

        return evaluateComparison(inner);
      }
    } else {
      // Both sides are evaluated before they are combined, with no short-circuit.
      boolean left = evaluateCondition(inner.substring(0, opIndex));
      char op = inner.charAt(opIndex);
      boolean right = evaluateCondition(inner.substring(opIndex + 1, inner.length()));
      switch(op) {
        case '&':
          result = left && right;
          break;
        case '@':
          result = left || right;
          break;
        default:
          break;
      }

      return result;
    }
  }

  // '^' is unary minus
  private static String stripCaret(String text, int start, int end) {
    String part = text.substring(start, end);
    int depth = 0;
    exprNegated = false;
    int carets = 0;

    for(int index = 0; index < part.length() && part.charAt(index) == '^' && index == carets; ++index) {
      ++carets;
      exprNegated = true;
    }

    if (part.charAt(carets) != '(') {
      if (exprNegated && findArithmeticOp(part) == -1) {
        return part.substring(carets, part.length());
      } else {
        return part;
      }
    } else {
      ++depth;

      for(int index = carets + 1; index < part.length(); ++index) {
        char ch = part.charAt(index);
        if (ch == '(') {
          ++depth;
        } else if (ch == ')') {
          --depth;
        }

        if (depth == 0 && index < part.length() - 1) {
          return part;
        }
      }

      if (exprNegated) {
        return part.substring(carets, part.length());
      } else {
        return part.substring(carets + 1, part.length() - 1);
      }
    }
  }

  // the last operator of the lowest precedence, so chains group to the left
  private static int findArithmeticOp(String text) {
    int depth = 0;
    int found = -1;

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      if (ch == '(') {
        ++depth;
      } else if (ch == ')') {
        --depth;
      }

      // Each top-level + or - replaces the earlier find, while *, / or % only replaces a find that
      // is itself one of those. Examples: "2+3*4" splits at '+' and gives 14, and "8-3-2" splits
      // at the second '-' and gives (8-3)-2 = 3.
      if (depth == 0 && (ch == '+' || ch == '-')) {
        found = index;
      } else if (depth == 0 && (ch == '*' || ch == '/' || ch == '%') && (found == -1 || "*/%".indexOf(text.charAt(found)) != -1)) {
        found = index;
      }
    }

    return found;
  }

  /**
   * Computes an integer from an expression with no spaces, copying the caret flag before recursion
   * resets it. Division and remainder follow Java int rules and truncate toward zero, a zero
   * divisor throws ArithmeticException, and results wrap on overflow. Example: "^3+2" splits at
   * '+', "^3" yields -3, and the result is -1.
   */
  private static synchronized int evaluateExpression(String expression) {
    int result = 0;
    String inner = stripCaret(expression, 0, expression.length());
    boolean negate = exprNegated;
    int opIndex = findArithmeticOp(inner);
    if (opIndex == -1) {
      boolean compound = false;

      for(int index = 0; index < inner.length(); ++index) {
        char ch = inner.charAt(index);
        // Leftover operators, carets or a '(' mean the inner text needs another pass, such as a
        // negated group.
        if (ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '^' || ch == '(') {
          compound = true;
          break;
        }
      }

      if (compound) {
        if (negate) {
          return -evaluateExpression(inner);
        }

        return evaluateExpression(inner);
      } else {
        if (negate) {
          return -parseValue(inner);
        }

        return parseValue(inner);
      }
    } else {
      int left = evaluateExpression(inner.substring(0, opIndex));
      char op = inner.charAt(opIndex);
      int right = evaluateExpression(inner.substring(opIndex + 1, inner.length()));
      switch(op) {
        case '%':
          result = left % right;
          break;
        case '*':
          result = left * right;
          break;
        case '+':
          result = left + right;
          break;
        case '-':
          result = left - right;
          break;
        case '/':
          result = left / right;
          break;
        default:
          break;
      }

      return result;
    }
  }

  /**
   * Accepts true and false, KEY_OK for the current OK key state, and isWin for battleResult equal
   * to 1; any other word is false.
   */
  private static boolean parseBoolean(String text) {
    text = text.trim();
    if (text.equals("true")) {
      return true;
    } else if (text.equals("false")) {
      return false;
    } else if (text.equals("KEY_OK")) {
      return GameScreen.okPressed;
    } else if (text.equals("isWin")) {
      return Battle.battleResult == 1;
    } else {
      return false;
    }
  }

  private String resolveStringValue(String name) {
    name = name.trim();
    return name.equals("ac") ? "str1" : "!!!error string!!!";
  }

  /**
   * Splits "name[index]" into the name and the text between the first '[' and the first ']'.
   * Returns null when there is no '['.
   */
  public static String[] splitArrayRef(String text) {
    int open = text.indexOf("[");
    if (open == -1) {
      return null;
    } else {
      String[] parts = new String[2];
      parts[0] = text.substring(0, open);
      parts[1] = text.substring(open + 1, text.indexOf("]"));
      return parts;
    }
  }

  /**
   * The index goes through parseIntValue, so it may be a number or a named value such as temp. An
   * unknown array name prints a message and returns Integer.MAX_VALUE.
   */
  private static int getArrayValue(String[] ref) {
    String name = ref[0];
    int index = parseIntValue(ref[1]);
    if (name.equals("event")) {
      return SceneScript.sceneFlags[index];
    } else if (name.equals("hp")) {
      return Battle.party[index].hp;
    } else if (name.equals("emyHp")) {
      return Battle.monsters[index].hp;
    } else if (name.equals("taskItem")) {
      return SceneScript.counters[index];
    } else if (name.equals("mp")) {
      return GameScene.heroes[index].mp;
    } else if (name.equals("point")) {
      return GameScreen.purchaseFlags[index];
    } else {
      System.out.println("get array value error !!!   " + name);
      return Integer.MAX_VALUE;
    }
  }

  /**
   * event and taskItem values are narrowed to short, while hp and mp are written to
   * GameScene.heroes and floored at 0. Unknown names only print a message.
   */
  private void setArrayValue(String[] ref, int value) {
    String name = ref[0];
    int index = parseIntValue(ref[1]);
    if (name.equals("event")) {
      SceneScript.sceneFlags[index] = (short)value;
    } else if (name.equals("taskItem")) {
      SceneScript.counters[index] = (short)value;
    } else if (name.equals("hp")) {
      GameScene.heroes[index].hp = Math.max(value, 0);
    } else if (name.equals("mp")) {
      GameScene.heroes[index].mp = Math.max(value, 0);
    } else {
      System.out.println("set array value error !!!    " + name);
    }

  }

  /**
   * Tries an integer literal first, then an array reference, then the names temp, choice,
   * battleResult and money. Anything else prints a message and yields Integer.MAX_VALUE.
   */
  private static int parseValue(String text) {
    text = text.trim();

    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      String[] ref = splitArrayRef(text);
      if (ref != null) {
        return getArrayValue(ref);
      } else {
        if (text.equals("temp")) {
          return SceneScript.temp;
        } else if (text.equals("choice")) {
          return GameScreen.optionIndex;
        } else if (text.equals("battleResult")) {
          return Battle.battleResult;
        } else {
          if (text.equals("money")) {
            return GameScene.gold;
          }

          System.out.println("get int value error !!!");
          return Integer.MAX_VALUE;
        }
      }
    }
  }

  /**
   * The expression is evaluated before the target is chosen. Array references go to setArrayValue
   * and temp goes to SceneScript.temp; any other name changes no state.
   */
  private void assignVariable(String name, String expression) {
    String[] ref = splitArrayRef(name);
    int value = evaluateExpression(expression);
    if (ref != null) {
      this.setArrayValue(ref, value);
    } else if (name.equals("temp")) {
      SceneScript.temp = evaluateExpression(expression);
    } else if (name.equals("cd")) {
    }

  }

  // Replaces "<int name>" and "<str name>" placeholders with their values.
  private String expandTemplates(String text) {
    StringBuffer result = new StringBuffer();
    boolean outside = true;
    StringBuffer placeholder = new StringBuffer();

    for(int index = 0; index < text.length(); ++index) {
      char ch = text.charAt(index);
      // Characters between '<' and '>' are buffered instead of copied. At '>' the buffer is split
      // on spaces: int reads parseValue, str reads resolveStringValue, and any other type is
      // dropped. Example: "Gold <int money>" becomes "Gold " followed by GameScene.gold. An
      // unclosed '<' drops the rest of the text.
      if (ch == '<') {
        outside = false;
      } else if (ch == '>') {
        outside = true;
        String[] parts = split(placeholder.toString(), " ");
        if (parts[0].equals("int")) {
          result.append(parseValue(parts[1]));
        } else if (parts[0].equals("str")) {
          result.append(this.resolveStringValue(parts[1]));
        }

        placeholder = new StringBuffer();
      } else if (outside) {
        result.append(ch);
      } else {
        placeholder.append(ch);
      }
    }

    return result.toString();
  }
}
