package com.fs.arpg;

/**
 * A game script from /script/NAME: a short record count, then per record a short (the byte
 * length of the rest), a byte opcode and its arguments. start() runs records from position until
 * one waits or the script ends.
 */
public final class SceneManager2 {
    /** Opcode of the record last run (53 = waiting for scene actors). */
    int lastOpcode;
    /** 42 while a timed wait runs. */
    int type;
    /** Index of the next record; a waiting record keeps its own index, so a save repeats it. */
    int position;
    /** The resource name, kept for the save. */
    final String name;
    private final byte[] data;
    private final int count;
    private RecordReader reader;
    /** Index of the record the reader stands at. */
    private int at;
    private boolean waiting;
    /** Where an answer leads: no on 400, yes on any other. */
    private int yes;
    private int no;

    SceneManager2(String name) {
        this.name = name;
        // at and position both start at 0, which matches this reader standing just past the count,
        // so the first start() needs no seek.
        data = Drawing.loadResource("/script/" + name);
        reader = new RecordReader(data);
        count = reader.count();
    }

    /** The answer a waiting record gets: 0 done, 200 yes, 400 no. */
    final void onEvent(int code, Object arg) {
        // Answers that arrive while nothing waits are dropped.
        if (waiting) {
            waiting = false;
            type = 0;
            // Only 400 takes the no branch; 0 and 200 both take yes. For any record other than a
            // question, yes and no are both the next record.
            position = code == 400 ? no : yes;
        }
    }

    final boolean isFinished() {
        // This is also true after an end record, which sets position to count.
        return position >= count;
    }

    /** False while a record waits or the message it showed is open. */
    final boolean canRun() {
        return !waiting && !Game.screen.messageBox.isOpen();
    }

    final void start() {
        // The loop stops at a wait, at the end, or at an open message, so a message record holds
        // back the next record until it is closed.
        while (canRun() && position < count) {
            // The reader only moves forward, so any other target re-reads from the start and skips
            // position records by their length prefixes. Position 3 skips three records.
            if (at != position) {
                reader = new RecordReader(data);
                for (at = 0; at < position; at++) {
                    // The length counts the opcode byte and all arguments, so reading n bytes
                    // lands on the next record.
                    for (int n = reader.readShort(); n > 0; n--) {
                        reader.readByte();
                    }
                }
            }
            run();
        }
    }

    /** Drops a wait and goes on as after a plain answer. */
    final void reset() {
        // Code 0 counts as yes, so a pending question goes on at its yes record.
        onEvent(0, null);
    }

    final void resume() {
        // The wait must be dropped first, or start() would run nothing.
        reset();
        start();
    }

    /** Runs the record at the reader: the opcode table. */
    private void run() {
        RecordReader r = reader;
        GameScreen s = Game.screen;
        // The record length only serves for skipping; the arguments are read in order.
        r.readShort();
        lastOpcode = r.readByte() & 0xFF;
        // at now points past this record. By default every branch leads to the next record, and a
        // question overwrites yes and no below.
        position = yes = no = ++at;
        switch (lastOpcode) {
            case 1: // message (UTF); the next record waits until it is closed
                s.messageBox.showMessage(r.readString());
                break;
            case 2: // question (UTF, short yes record, short no record)
                s.messageBox.mode = 7;
                s.messageBox.confirm(r.readString().toCharArray());
                yes = r.readShort();
                no = r.readShort();
                await(s);
                break;
            case 3: // timed wait (short ticks)
                type = 42;
                // The tick count is multiplied by 100, so 20 gives a timer of 2000.
                s.cooldownTimer = r.readShort() * 100L;
                await(s);
                break;
            case 4: // story (UTF, pages split by '$'), until the pager ends
                s.showStory(r.readString().toCharArray());
                await(s);
                break;
            case 5: // flag (UTF name, short value)
                s.flagTable.put(r.readString(), new Integer(r.readShort()));
                break;
            case 6: // play (short map id): a new hero on the map, the loading screen gone
                PlayerState p = new PlayerState();
                p.name = "Văn Thanh Hòe";
                p.loadFile("role1.dat");
                p.level = 1;
                p.init();
                Game.player = p;
                TileMap.open(r.readShort());
                s.initMinimap();
                Game.world.setPlayer(p);
                s.state = 2;
                // After reset, the first pushed scene is current again.
                SceneManager.reset();
                s.updateCamera();
                break;
            case 7: // accept main quest (short index)
                MainController.getInstance().getEntries()[r.readShort()].accepted = true;
                MainController.getInstance().refresh();
                break;
            case 8: // shop (short n, n x short goods id), until it is left
                // The count comes first, then that many ids.
                short[] goods = new short[r.readShort()];
                for (int i = 0; i < goods.length; i++) {
                    goods[i] = r.readShort();
                }
                s.openShop(goods);
                await(s);
                break;
            case 9: // forge (short recipe set 0-4), until it is closed
                s.openForge(r.readShort());
                await(s);
                break;
            case 20: // transition (byte phase 1-11 or 107), until it is drawn to its end
                s.setTransition(r.readByte());
                await(s);
                break;
            case 21: // overlay mode (byte 0 off, 2 particles, 3 tint, 4 image; long colour; byte alpha %)
                // Java evaluates arguments left to right, so the reads follow the record layout:
                // byte, long, byte.
                s.setMode(r.readByte(), true, (int) r.readLong(), r.readByte());
                break;
            case 22: // overlay (byte on, byte alpha %, long colour)
                // Here the order is byte, byte, long.
                s.setOverlay(r.readByte() != 0, r.readByte(), (int) r.readLong());
                break;
            case 23: // flash: white in and out, then fire goes on
                s.startFlash(null);
                await(s);
                break;
            case 24: // shake (byte on)
                s.setShaking(r.readByte() != 0);
                break;
            case 25: // view (byte plain, long colour): a plain colour instead of the map, or the map
                s.setViewMode(r.readByte() != 0, (int) r.readLong());
                break;
            case 26: // caption (UTF, lines split by '&'), until its lines have faded out
                s.setText(r.readString());
                await(s);
                break;
            case 27: // banner (UTF one line, long colour), shown for 31 frames
                Banner b = new Banner();
                b.text = r.readString().toCharArray();
                b.color = (int) r.readLong();
                b.lineRanges = new int[] {0, b.text.length};
                s.banner = b;
                break;
            case 28: // hit star (short dx, short dy from the hero)
                // dx is read before dy, and both are added to where the hero stands now.
                s.pushEffect(Game.player.x + r.readShort(), Game.player.y + r.readShort());
                break;
            case 29: // light beam (byte on, short x, short y on screen): on adds it, off lets it fade
                // x goes to the high 16 bits and y to the low ones: x 10, y 20 gives 0x000A0014.
                s.setEffectActive(r.readByte() != 0, r.readShort() << 16 | r.readShort());
                break;
            case 30: // rays (byte state): the creatures take it; the one the hero fights draws rays at 7
                // v is also used by case 32, because all cases share one scope.
                int v = r.readByte();
                for (int i = s.gameWorld.creatureCount - 1; i >= 0; i--) {
                    s.gameWorld.creatures[i].state = v;
                }
                break;
            case 53: // scene actor (short sprite, short dx, short dy, UTF name, byte pause others), 10 frames
                ActorSprite a = new ActorSprite();
                ResourceFactory.getInstance().load(r.readShort(), a);
                // The actor is placed relative to where the hero stands when the record runs.
                a.x = Game.player.x + r.readShort();
                a.y = Game.player.y + r.readShort();
                s.queueActor(a, r.readString(), r.readByte() != 0, false, false);
                s.setSceneActors(new ActorSprite[] {a}, this);
                await(s);
                break;
            case 31: // drop scene actor (UTF name)
                s.queueActor(null, r.readString(), false, false, false);
                break;
            case 32: // particles (byte count)
                v = r.readByte();
                s.initParticles(new int[v], v);
                break;
            case 33: // battle: the party takes battle state, the menu opens at page 6
                s.startBattle(true);
                break;
            case 34: // schedule (UTF script, short seconds): it replaces the running script then
                s.scheduleScript(r.readString(), r.readShort(), true);
                break;
            case 35: // load section (byte 0-2)
                s.loadSection(r.readByte());
                break;
            case 36: // load the images of the result screen
                s.loadExtraImages();
                break;
            case 37: // tutorial (UTF resource), until its records run out
                s.loadTutorial(r.readString());
                await(s);
                break;
            case 38: // stage start: the clock and the best combo start over
                s.reset();
                break;
            case 39: // stage end: the rating on the result screen, until a key is pressed
                s.computeRating();
                await(s);
                break;
            case 40: // record (UTF key, short amount) added, e.g. for an achievement
                Game.addStat(r.readString(), r.readShort());
                break;
            case 41: // the game's own priced offer (short confirm mode, UTF question), e.g. 14
                s.messageBox.mode = r.readShort();
                s.messageBox.confirm(r.readString().toCharArray());
                break;
            case 42: // stage over: the result screen's images released, saving allowed again
                s.releaseExtraImages();
                break;
            default: // 0: end
                // Any opcode not listed ends the script, not only 0.
                position = count;
                break;
        }
    }

    private void await(GameScreen s) {
        waiting = true;
        // at was advanced in run(), so at - 1 is this record's own index; start()'s loop then
        // stops on waiting.
        position = at - 1;
        s.waitingScript = this;
    }
}
