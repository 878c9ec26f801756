/*
 * Runs enemy AI, camera moves and scripted map events on top of GameWorld and the Battle actors it
 * holds. performAction is the per-actor AI step. It switches on an AI mode kept in state[29] and
 * hands work to chooseBehavior, updateViewport, applyStep and runQueuedAction, which leave a
 * target tile in state[27]/[28], a path, or a queued attack, and then call setAction.
 * executeScript decodes packed int words and, for each word whose trigger matches, runs one
 * command; quest and item checks call it again with trigger 9 or 10. refreshFrame and animateMove
 * are blocking loops that advance the world, rebuild the draw list, repaint and pause. All of
 * these read and write the same world fields: player, actors, map, pathFinder and the camera
 * values.
 */
package jdev;

import java.util.Vector;

/**
 * Keeps no state beyond the world and its screen, so every effect lands on GameWorld, the Battle
 * actors or Util.
 */
public final class ScreenController {
   private GameWorld game;
   private Util screen;

   public ScreenController(GameWorld world) {
      this.game = world;
      // Only the reference is copied, at construction time, so this field keeps pointing at the
      // screen object that world.screen held when the controller was built.
      this.screen = world.screen;
   }

   /**
    * Starts a move (action mode 1) toward the pixel position of the given tile. An actor with
    * state[23] equal to 4 is left untouched, and chooseBehavior uses the same check to do nothing.
    * directionTo fills dir, and its entries 0 and 4 become the two direction arguments of
    * setAction; state[7] is set to dir[4] + 4, so dir[4] = 2 stores 6.
    */
   private void applyStep(Battle actor, byte tileX, byte tileY) {
      if(actor.state[23] != 4) {
         byte[] dir = new byte[5];
         short[] pixel = new short[2];
         this.game.tileToPixel(tileX, tileY, pixel);
         actor.directionTo(dir, pixel[0], pixel[1]);
         actor.setAction(dir[0], dir[4], 1);
         actor.state[7] = (byte)(dir[4] + 4);
      }
   }

   /**
    * Runs only the head of actionQueue and then removes it, so each call uses up exactly one
    * queued step; a null or empty queue does nothing. Each entry is a two-byte array (type,
    * duration) copied from an attack pattern. On success the duration goes into state[38], which
    * performAction counts down before it asks for new AI work. Types 1, 2 and unknown types are
    * dropped with no effect.
    */
   private void runQueuedAction(Battle actor) {
      if(actor.actionQueue != null && actor.actionQueue.size() > 0) {
         byte[] action;
         byte[] dir = new byte[5];
         // The head entry is only read here; it is taken off the queue after the switch.
         switch((action = (byte[])actor.actionQueue.elementAt(0))[0]) {
         case 0:
            actor.setAction(actor.state[9], actor.state[11], 0);
            actor.state[38] = action[1];
            break;
         case 1:
         case 2:
         default:
            break;
         case 3:
         case 4:
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            actor.state[12] = 0;
            // Types 3 and 4 differ only in the value written to state[12] (0 or 1) before the mode
            // 3 action, which faces the player on both direction arguments.
            if(action[0] == 4) {
               actor.state[12] = 1;
            }

            actor.setAction(dir[4], dir[4], 3);
            actor.state[38] = action[1];
            break;
         case 5:
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            // Each skill branch sets state[38] only when castSkill reports success. state[44]
            // records which skill slot was used, and for slots 1, 6, 12 and 14 element 4 of that
            // slot is reset to 0.
            if(this.game.logic.castSkill(actor, actor.skills[1], dir[0])) {
               // performAction's attack scoring adds one to element 4 of slots 1, 6 and 12 on each
               // pass until it reaches element 2, so setting it to 0 here makes the skill wait
               // that many passes before it scores again.
               actor.skills[1][4] = 0;
               actor.state[44] = 1;
               actor.state[38] = action[1];
            }
            break;
         case 6:
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            if(this.game.logic.castSkill(actor, actor.skills[3], dir[4])) {
               actor.state[44] = 3;
               actor.state[38] = action[1];
            }
            break;
         case 7:
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            if(this.game.logic.castSkill(actor, actor.skills[6], dir[0])) {
               actor.skills[6][4] = 0;
               actor.state[44] = 6;
               actor.state[38] = action[1];
            }
            break;
         case 8:
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            if(this.game.logic.castSkill(actor, actor.skills[12], dir[0])) {
               actor.skills[12][4] = 0;
               actor.state[44] = 12;
               actor.state[38] = action[1];
            }
            break;
         case 9:
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            if(this.game.logic.castSkill(actor, actor.skills[14], dir[0])) {
               actor.skills[14][4] = 0;
               actor.state[44] = 14;
               actor.state[38] = action[1];
            }
         }

         // Removal comes after the switch, so a skill whose cast fails still uses up its queue
         // entry; the next call moves on to the following step instead of trying again.
         actor.actionQueue.removeElementAt(0);
      }

   }

   // Resets the AI once the actor has stayed on the same tile for ten updates.
   final void checkStuck(Battle actor) {
      // state[34]/[35] hold the tile seen on the previous call, and state[0]/[1] hold the current
      // tile. Any move resets the counter in state[33] to zero.
      if(actor.state[34] == actor.state[0] && actor.state[35] == actor.state[1]) {
         ++actor.state[33];
      } else {
         actor.state[33] = 0;
      }

      // While the actor stands still, the counter goes up by one per call. The reset fires on the
      // call that brings it to 10, and the counter then starts again from zero, so a long stall
      // resets the AI every ten calls.
      if(actor.state[33] >= 10) {
         resetAi(actor);
         actor.state[40] = 0;
         actor.state[33] = 0;
      }

      // The tile is stored after the check, so the next call compares against this call's
      // position.
      actor.state[34] = actor.state[0];
      actor.state[35] = actor.state[1];
   }

   /**
    * Returns an actor to its non-combat state. It empties the queue and the path, clears the
    * target tile to -1, copies state[24] into state[39], clears state[40], and picks mode 1 if the
    * actor has a patrol or mode 0 if not. It then goes idle facing state[11]. actionQueue and path
    * are used without a null check, so both must already exist.
    */
   private static void resetAi(Battle actor) {
      actor.state[38] = 0;
      actor.actionQueue.removeAllElements();
      actor.path.removeAllElements();
      actor.state[27] = -1;
      actor.state[28] = -1;
      actor.state[39] = actor.state[24];
      actor.state[40] = 0;
      if(actor.patrol != null) {
         actor.state[29] = 1;
         actor.state[21] = actor.state[31];
         actor.state[22] = actor.state[32];
      } else {
         actor.state[29] = 0;
         // In mode 0, state[21]/[22] are set to state[31] + 1 and state[32] - 1, matching what
         // performAction's mode 0 does before it picks a random tile; actors with state[23] equal
         // to 3 keep their values.
         if(actor.state[23] != 3) {
            actor.state[21] = (byte)(actor.state[31] + 1);
            actor.state[22] = (byte)(actor.state[32] - 1);
         }
      }

      actor.setAction(actor.state[11], actor.state[11], 0);
   }

   /**
    * Picks a tile around the player, not around the actor, and stores it as the actor's target in
    * state[27]/[28]. spread sets the smallest offset used when an axis has to be flipped; callers
    * pass 1 or 2.
    */
   private void chooseWanderTarget(Battle actor, int spread, boolean immediate) {
      // Each base coordinate is random(3) - 1. Both axes are then pushed the same way, up or down,
      // by random(2) + 1, so the two offsets always share a sign.
      byte baseX = (byte)(this.game.random(3) - 1);
      byte baseY = (byte)(this.game.random(3) - 1);
      byte offsetX;
      byte offsetY;
      if(this.game.random(2) == 1) {
         offsetX = (byte)(baseX + (this.game.random(2) + 1));
         offsetY = (byte)(baseY + (this.game.random(2) + 1));
      } else {
         offsetX = (byte)(baseX - (this.game.random(2) + 1));
         offsetY = (byte)(baseY - (this.game.random(2) + 1));
      }

      byte[] dir = new byte[5];
      actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
      // keep the target on the side facing away from the player
      if(dir[0] == 0) {
         // Example: dir[0] is 0 and the offset is (2, 0). Because offsetY is not negative it is
         // replaced by -(random(2) + spread); with spread 2 that gives -2 or -3. Only the axis
         // tied to dir[0] is changed.
         if(offsetY >= 0) {
            offsetY = (byte)(-(this.game.random(2) + spread));
         }
      } else if(dir[0] == 1) {
         if(offsetX >= 0) {
            offsetX = (byte)(-(this.game.random(2) + spread));
         }
      } else if(dir[0] == 2) {
         if(offsetY <= 0) {
            offsetY = (byte)(this.game.random(2) + spread);
         }
      } else if(offsetX <= 0) {
         offsetX = (byte)(this.game.random(2) + spread);
      }

      // The offset is added to the player's tile coordinates in state[0]/[1]. Byte arithmetic can
      // wrap for large tile numbers, and the clamping below then handles the result.
      byte targetX = (byte)(offsetX + this.game.player.state[0]);
      byte targetY = (byte)(offsetY + this.game.player.state[1]);
      // X is clamped against the row length (map[0].length) and Y against the number of rows
      // (map.length), so the target always lies inside the map.
      if(targetX < 0) {
         targetX = 0;
      } else if(targetX > this.game.map[0].length - 1) {
         targetX = (byte)(this.game.map[0].length - 1);
      }

      if(targetY < 0) {
         targetY = 0;
      } else if(targetY > this.game.map.length - 1) {
         targetY = (byte)(this.game.map.length - 1);
      }

      actor.state[27] = targetX;
      actor.state[28] = targetY;
      // state[10] is set to 1 whether or not a target changed, just as chooseBehavior does at its
      // end.
      if(actor.state[10] != 1) {
         actor.state[10] = 1;
      }

   }

   /**
    * Moves the player to a new map. Trigger 3 of the current map script runs first, through
    * playScene, so it sees the world as it is before loadMap. The camera is then put on the pixel
    * of the tile one step ahead of the player in facing direction state[9]. The draw list is
    * reduced to the player alone, and fade is set to Byte.MAX_VALUE (127).
    */
   final void startEncounter(int mapId, int tileX, int tileY, int facing) {
      this.playScene(3, true);
      this.game.setMode(3, 0);
      this.game.transition = true;
      this.game.loadMap(mapId, tileX, tileY, facing, false);
      short[] pixel = new short[2];
      // GameWorld.directions is indexed by the facing byte, and its entries 0 and 1 give the tile
      // step on x and y.
      this.game.tileToPixel(tileX + GameWorld.directions[this.game.player.state[9]][0], tileY + GameWorld.directions[this.game.player.state[9]][1], pixel);
      this.game.cameraX = pixel[0];
      this.game.cameraY = pixel[1];
      this.game.centerCamera(this.game.cameraX, this.game.cameraY, false, false);
      this.game.drawList.removeAllElements();
      this.game.addToDrawList(this.game.player);
      this.game.fade = Byte.MAX_VALUE;
   }

   /**
    * Computes a path for the actor to the target tile and starts the first step. When nothing is
    * found it goes idle. With a null pathFinder the method does nothing and the actor's old path
    * stays in place.
    */
   final void updateViewport(Battle actor, byte targetX, byte targetY) {
      if(this.game.pathFinder != null) {
         int i;
         Battle other;
         // Planning for the player blocks the tile of every actor that has a sprite; planning for
         // any other actor blocks only the player's tile. Other enemies are not obstacles for each
         // other.
         if(actor == this.game.player) {
            for(i = 0; i < this.game.actors.size(); ++i) {
               if((other = (Battle)this.game.actors.elementAt(i)).sprite != null) {
                  this.game.pathFinder.block(other.state[0], other.state[1]);
               }
            }
         } else {
            this.game.pathFinder.block(this.game.player.state[0], this.game.player.state[1]);
         }

         this.game.pathFinder.findPath(actor.state[0], actor.state[1], targetX, targetY, GameWorld.directions);
         // A new Vector replaces the old path. Each element is the byte array from the finder's
         // result, and applyStep reads it as tile x at index 0 and y at index 1.
         actor.path = new Vector();

         for(i = 0; i < this.game.pathFinder.result.size(); ++i) {
            actor.path.addElement(this.game.pathFinder.result.elementAt(i));
         }

         // The finder's working lists are emptied and trimmed after each search so that no state
         // carries over to the next findPath call.
         this.game.pathFinder.open.removeAllElements();
         this.game.pathFinder.open.trimToSize();
         this.game.pathFinder.closed.removeAllElements();
         this.game.pathFinder.closed.trimToSize();
         this.game.pathFinder.result.removeAllElements();
         this.game.pathFinder.result.trimToSize();
         // The same rule as above decides which tiles are unblocked, so the blocks set for this
         // search are released.
         if(actor == this.game.player) {
            for(i = 0; i < this.game.actors.size(); ++i) {
               if((other = (Battle)this.game.actors.elementAt(i)).sprite != null) {
                  this.game.pathFinder.unblock(other.state[0], other.state[1]);
               }
            }
         } else {
            this.game.pathFinder.unblock(this.game.player.state[0], this.game.player.state[1]);
         }

         if(actor.path.size() != 0) {
            this.applyStep(actor, ((byte[])actor.path.firstElement())[0], ((byte[])actor.path.firstElement())[1]);
         } else {
            actor.setAction(actor.state[9], actor.state[11], 0);
         }
      }

   }

   /**
    * Main AI step for one actor. Nothing happens when it has no sprite, when action is 50, or when
    * state[7] is negative; script commands 8 and 14 set state[7] to -1 to switch an actor's AI
    * off. action 0 just makes the actor idle. During a cutscene, flags bit 0 clears the target and
    * path, and no other AI runs. Otherwise the actor must be active with timers[9] at zero or
    * below, and state[29] selects the mode: 0 roam, 1 patrol, 2 warn, 3 attack, as the branches
    * below show.
    */
   public final void performAction(Battle actor, int phase, int flags, int action) {
      if(actor.sprite != null && action != 50 && actor.state[7] >= 0) {
         byte[] dir = new byte[5];
         switch(action) {
         case 0:
            actor.setAction(actor.state[9], actor.state[11], 0);
            return;
         default:
            if(this.game.cutscene) {
               if((flags & 1) != 0) {
                  actor.state[27] = -1;
                  actor.state[28] = -1;
                  actor.path.removeAllElements();
                  actor.setAction(actor.state[9], actor.state[11], 0);
               }

               return;
            } else {
               if(actor.active && actor.timers[9] <= 0) {
                  // Tile distance to the player, counted as the x gap plus the y gap. When the
                  // player's state[10] is 11 it becomes 50, so every range check against state[20]
                  // below fails unless state[20] is at least 50.
                  int distance = Math.abs(Math.abs(actor.state[0] - this.game.player.state[0]) + Math.abs(actor.state[1] - this.game.player.state[1]));
                  if(this.game.player.state[10] == 11) {
                     distance = 50;
                  }

                  // While a queued step's duration in state[38] is still running, the counter goes
                  // down by one per call. When random(10) returns 6 or more the actor idles this
                  // call; otherwise it asks chooseBehavior again only if it is within state[20] +
                  // 1 tiles. No mode logic runs until the counter reaches zero.
                  if(actor.state[38] > 0) {
                     --actor.state[38];
                     if(this.game.random(10) >= 6) {
                        actor.setAction(actor.state[11], actor.state[11], 0);
                        return;
                     }

                     if(distance < actor.state[20] + 1) {
                        this.chooseBehavior(actor, distance, 0);
                     }

                     return;
                  } else {
                     switch(actor.state[29]) {
                     case 0:
                        // state[20] is the detection range. Being strictly inside it, with
                        // state[39] at 2 or more, goes straight to attack mode 3. Being at exactly
                        // state[20] goes to warn mode 2, which faces the player with action 4 and
                        // loads the countdown state[4] from state[30].
                        if(distance < actor.state[20] && actor.state[39] >= 2) {
                           actor.state[29] = 3;
                           clearTarget(actor);
                           return;
                        } else if(distance < actor.state[20] + 1 && actor.state[39] >= 2) {
                           actor.state[29] = 2;
                           actor.state[4] = actor.state[30];
                           actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
                           actor.setAction(dir[4], dir[4], 4);
                           clearTarget(actor);
                           return;
                        } else if(actor.state[4] >= 1 || phase != 0 && phase != 7) {
                           if(phase == 0) {
                              if(this.game.random(10) <= 2 && actor.state[23] != 3) {
                                 // A random turn adds one to the facing in state[11] and sometimes
                                 // takes two away, so the net change is +1 or -1. Example: facing
                                 // 0 becomes 1, then -1, which wraps to 3. Upward values are not
                                 // wrapped, so the % 4 below keeps the direction in 0..3 (for
                                 // example 4 becomes 0).
                                 ++actor.state[11];
                                 if(this.game.random(10) >= 5) {
                                    actor.state[11] -= 2;
                                    if(actor.state[11] == -1) {
                                       actor.state[11] = 3;
                                    }
                                 }

                                 actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                              }
                           } else if(phase == 1 && (flags & 3) != 0) {
                              actor.state[27] = -1;
                              actor.state[28] = -1;
                              // When phase 1 comes with flag bits 0 or 1 set, the roam target is
                              // dropped and a new wait of random(10) + 5 is loaded into state[4].
                              actor.state[4] = (byte)(this.game.random(10) + 5);
                              actor.setAction(actor.state[11], actor.state[11], 0);
                           }
                        } else {
                           if(actor.state[23] != 3) {
                              actor.state[21] = (byte)(actor.state[31] + 1);
                              actor.state[22] = (byte)(actor.state[32] - 1);
                           }

                           // Picks a tile within state[20] of the home tile in state[2]/[3]:
                           // random(2 * range) + home - range. Example: range 3 and home x 10 give
                           // random(6) + 7, so x ranges from 7 to 12.
                           actor.state[27] = (byte)(this.game.random(actor.state[20] << 1) + actor.state[2] - actor.state[20]);
                           actor.state[28] = (byte)(this.game.random(actor.state[20] << 1) + actor.state[3] - actor.state[20]);
                           // The last row and the last column count as out of bounds here, because
                           // the test uses >= length - 1. A rejected tile makes the actor wait
                           // random(5) + 5 before it tries again.
                           if(actor.state[27] < 0 || actor.state[27] >= this.game.map[0].length - 1 || actor.state[28] < 0 || actor.state[28] >= this.game.map.length - 1) {
                              actor.state[4] = (byte)(this.game.random(5) + 5);
                              actor.setAction(actor.state[9], actor.state[11], 0);
                              return;
                           }

                           applyStep(actor, actor.state[27], actor.state[28]);
                        }

                        return;
                     case 1:
                        if(distance < actor.state[20] && actor.state[39] >= 2) {
                           actor.state[29] = 3;
                           clearTarget(actor);
                           return;
                        } else if(distance < actor.state[20] + 1 && actor.state[39] >= 2) {
                           actor.state[29] = 2;
                           actor.state[4] = actor.state[30];
                           actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
                           actor.setAction(dir[4], dir[4], 4);
                           clearTarget(actor);
                           return;
                        } else if(actor.state[4] >= 1 || phase != 0 && phase != 7) {
                           if(phase == 0) {
                              if(this.game.random(10) <= 2 && actor.state[23] != 3) {
                                 ++actor.state[11];
                                 if(this.game.random(10) >= 5) {
                                    actor.state[11] -= 2;
                                    if(actor.state[11] == -1) {
                                       actor.state[11] = 3;
                                    }
                                 }

                                 actor.setAction(actor.state[11] % 4, actor.state[11] % 4, 7);
                              }
                           } else if(phase == 1 && (flags & 3) != 0) {
                              actor.path.removeAllElements();
                              actor.state[4] = (byte)(this.game.random(10) + 5);
                              actor.setAction(actor.state[9], actor.state[11], 0);
                           }
                        } else {
                           if(actor.patrol != null) {
                              // patrol is a flat list of x, y byte pairs, so state[37] picks a
                              // pair index and the pair is read at indexes 2k and 2k + 1. Example:
                              // a patrol of 6 bytes gives index 0, 1 or 2.
                              actor.state[37] = (byte)this.game.random(actor.patrol.length / 2);
                              // A nonzero state[36] acts as a group id. Every actor with the same
                              // id, including this one, is given the same pair index.
                              if(actor.state[36] != 0) {
                                 // actors of the same group share the patrol point
                                 for(int i = 0; i < this.game.actors.size(); ++i) {
                                    Battle other;
                                    if((other = (Battle)this.game.actors.elementAt(i)).state[36] == actor.state[36]) {
                                       other.state[37] = actor.state[37];
                                    }
                                 }
                              }

                              this.updateViewport(actor, actor.patrol[actor.state[37] << 1], actor.patrol[(actor.state[37] << 1) + 1]);
                           }

                           return;
                        }

                        return;
                     case 2:
                        // Mode 2 uses state[21]/[22] straight from state[31]/[32], without the
                        // +1/-1 offset that mode 0 applies.
                        actor.state[21] = actor.state[31];
                        actor.state[22] = actor.state[32];
                        if(distance < actor.state[20]) {
                           actor.state[29] = 3;
                           clearTarget(actor);
                           return;
                        } else if(distance < actor.state[20] + 1) {
                           // The countdown runs only while the player stays at exactly range
                           // state[20]. Example: state[30] = 3 gives 2, 1, 0, -1, so the fourth
                           // call at that range switches to attack. Moving closer switches at
                           // once, and moving away resets the AI.
                           actor.state[4]--;
                           if(actor.state[4] < 0) {
                              actor.state[29] = 3;
                              clearTarget(actor);
                              return;
                           }

                           return;
                        } else {
                           resetAi(actor);
                           return;
                        }
                     case 3:
                        // The next queued step, if any, is run before the range check, so a
                        // pattern that is already queued keeps going even on a call where the
                        // actor then resets.
                        this.runQueuedAction(actor);
                        if(distance < actor.state[20] + 1) {
                           // Flag bits 0 or 1 clear state[40], the mark chooseBehavior sets after
                           // a retreat or wander. While that mark is 1, attack selection is
                           // skipped and the actor goes straight to chooseBehavior.
                           if((flags & 3) != 0) {
                              actor.state[40] = 0;
                           }

                           if(actor.actionQueue != null && actor.actionQueue.size() == 0) {
                              // The player's box is its bounds offset by its pixel coordinates, as
                              // (left, top, right, bottom). The actor's hitBox is offset the same
                              // way for the melee checks.
                              short[] playerBox = new short[]{(short)(this.game.player.coords[0] + this.game.player.bounds[0]), (short)(this.game.player.coords[1] + this.game.player.bounds[1]), (short)(this.game.player.coords[0] + this.game.player.bounds[2]), (short)(this.game.player.coords[1] + this.game.player.bounds[3])};
                              short[] box = new short[4];
                              // Each pattern in attacks is laid out as a chance byte followed by
                              // pairs of (step type, duration), and its first step type,
                              // attacks[i][1], decides how it is checked. A pattern qualifies only
                              // if roll is no greater than its chance byte. Its score is a base
                              // for the type plus the array length. Since > is strict, the earlier
                              // pattern wins a tie. Example: a type 3 pattern of length 3 scores
                              // 4, and a type 5 pattern of length 5 scores 8.
                              int bestScore = 0;
                              int best = -1;
                              int roll = this.game.random(10);
                              if(actor.state[40] != 1) {
                                 if(actor.state[38] <= 0) {
                                    // pick the attack pattern with the highest score that is usable now
                                    for(int i = 0; i < actor.attacks.length; ++i) {
                                       int score;
                                       switch(actor.attacks[i][1]) {
                                       case 3:
                                          // Melee types 3 and 4 need the player within 2 tiles,
                                          // bit 1 of frameFlags set for the relevant animation (12
                                          // or 16), and the two boxes overlapping.
                                          if(distance <= 2 && (actor.frameFlags(12, 0, 1) >> 1 & 1) == 1) {
                                             box[0] = (short)(actor.hitBox[0] + actor.coords[0]);
                                             box[1] = (short)(actor.hitBox[1] + actor.coords[1]);
                                             box[2] = (short)(actor.hitBox[2] + actor.coords[0]);
                                             box[3] = (short)(actor.hitBox[3] + actor.coords[1]);
                                             if(Util.overlaps(playerBox, box) && roll <= actor.attacks[i][0] && (score = 1 + actor.attacks[i].length) > bestScore) {
                                                best = i;
                                                bestScore = score;
                                             }
                                          }
                                          break;
                                       case 4:
                                          if(distance <= 2 && (actor.frameFlags(16, 0, 1) >> 1 & 1) == 1) {
                                             box[0] = (short)(actor.hitBox[0] + actor.coords[0]);
                                             box[1] = (short)(actor.hitBox[1] + actor.coords[1]);
                                             box[2] = (short)(actor.hitBox[2] + actor.coords[0]);
                                             box[3] = (short)(actor.hitBox[3] + actor.coords[1]);
                                             if(Util.overlaps(playerBox, box) && roll <= actor.attacks[i][0] && (score = 2 + actor.attacks[i].length) > bestScore) {
                                                best = i;
                                                bestScore = score;
                                             }
                                          }
                                          break;
                                       case 5:
                                       case 7:
                                          // These counters go up once for every type 5 or 7
                                          // pattern looked at in this loop, so an actor with two
                                          // such patterns advances them twice per call. Each
                                          // counter stops at its limit, element 2 of the slot.
                                          if(actor.skills[1][4] < actor.skills[1][2]) {
                                             ++actor.skills[1][4];
                                          }

                                          if(actor.skills[6][4] < actor.skills[6][2]) {
                                             ++actor.skills[6][4];
                                          }

                                          // Type 5 needs skill slot 1 to be ready and type 7 needs
                                          // slot 6. Being within 20 pixels on either axis is
                                          // enough, because the axis tests are joined by or.
                                          if((actor.attacks[i][1] == 5 && actor.skills[1][4] >= actor.skills[1][2] || actor.attacks[i][1] == 7 && actor.skills[6][4] >= actor.skills[6][2]) && ((Math.abs(actor.coords[0] - this.game.player.coords[0]) <= 20 || Math.abs(actor.coords[1] - this.game.player.coords[1]) <= 20) && roll <= actor.attacks[i][0] && (score = 3 + actor.attacks[i].length) > bestScore)) {
                                             best = i;
                                             bestScore = score;
                                          }
                                          break;
                                       case 6:
                                          if(actor.skills[3][4] >= actor.skills[3][2]) {
                                             short centerX = actor.coords[0];
                                             int centerY = actor.coords[1] - actor.height / 2;
                                             // The area box is centred half the actor's height
                                             // above coords[1] and extends 15 pixels past the
                                             // actor's size on each side. It replaces the shared
                                             // box array, and any later melee check writes into
                                             // the new array.
                                             box = new short[]{(short)(centerX + (-(actor.width / 2) - 15)), (short)(centerY + (-actor.height / 2 - 15)), (short)(centerX + (actor.width / 2 + 15)), (short)(centerY + (actor.height / 2 + 15))};
                                             if(distance <= 2 && Util.overlaps(playerBox, box) && roll <= actor.attacks[i][0] && (score = 4 + actor.attacks[i].length) > bestScore) {
                                                best = i;
                                                bestScore = score;
                                             }
                                          }
                                          break;
                                       case 8:
                                          if(actor.skills[12][4] < actor.skills[12][2]) {
                                             ++actor.skills[12][4];
                                          }

                                          // Type 8 is a ranged skill. It needs a tile distance of
                                          // 3 to 5, slot 12 ready, and the player within 30 pixels
                                          // on either axis.
                                          if(actor.skills[12][4] >= actor.skills[12][2] && (Math.abs(actor.coords[0] - this.game.player.coords[0]) <= 30 || Math.abs(actor.coords[1] - this.game.player.coords[1]) <= 30) && distance > 2 && distance < 6 && roll <= actor.attacks[i][0] && (score = 3 + actor.attacks[i].length) > bestScore) {
                                             best = i;
                                             bestScore = score;
                                          }
                                          break;
                                       case 9:
                                          // Type 9 needs a distance of 1 to 6 tiles and the player
                                          // within 50 pixels on either axis. Slot 14's counter is
                                          // not advanced anywhere in this loop.
                                          if(actor.skills[14][4] >= actor.skills[14][2] && (Math.abs(actor.coords[0] - this.game.player.coords[0]) <= 50 || Math.abs(actor.coords[1] - this.game.player.coords[1]) <= 50) && distance > 0 && distance < 7 && roll <= actor.attacks[i][0] && (score = 4 + actor.attacks[i].length) > bestScore) {
                                             best = i;
                                             bestScore = score;
                                          }
                                          break;
                                       default:
                                          break;
                                       }
                                    }
                                 }

                                 int chance;
                                 switch(phase) {
                                 // Phase 8 also clears state[40]. When state[25] is 2 the commit
                                 // chance drops; at distance 1 or 2 the chance equals the
                                 // distance, so distance 1 commits only when random(10) returns 0
                                 // or 1.
                                 case 8:
                                    chance = 9;
                                    actor.state[40] = 0;
                                    if(actor.state[25] == 2) {
                                       if(actor.state[26] == 1) {
                                          chance = 5;
                                       } else if(distance <= 2) {
                                          chance = distance;
                                       } else {
                                          chance = 7;
                                       }
                                    }
                                    break;
                                 default:
                                    chance = 9;
                                    if(actor.state[25] == 2) {
                                       if(actor.state[26] == 1) {
                                          chance = 9;
                                       } else if(distance <= 1) {
                                          chance = 3;
                                       } else {
                                          chance = 8;
                                       }
                                    }
                                 }

                                 // Even after the best pattern is found, it is queued only if
                                 // random(10) is no greater than chance. Otherwise chooseBehavior
                                 // runs with attempt 1, which rules out the wander choices that
                                 // need attempt 0.
                                 if(best >= 0) {
                                    if(this.game.random(10) <= chance) {
                                       // queue the (type, duration) pairs that follow the chance byte
                                       for(int i = 0; i < actor.attacks[best].length / 2; ++i) {
                                          byte[] step = new byte[2];
                                          // Example: pattern {c, t1, d1, t2, d2} has length 5, so
                                          // 5 / 2 = 2 steps are queued: (t1, d1) and (t2, d2).
                                          // Patterns must have an odd length; with an even length,
                                          // the last pass reads one index past the end.
                                          step[0] = actor.attacks[best][(i << 1) + 1];
                                          step[1] = actor.attacks[best][(i << 1) + 2];
                                          actor.actionQueue.addElement(step);
                                       }

                                       // The first queued step runs at once, so the attack starts
                                       // on the same call in which it was picked.
                                       this.runQueuedAction(actor);
                                       return;
                                    }

                                    this.chooseBehavior(actor, distance, 1);
                                    return;
                                 }
                              }

                              // Reached when the queue was not empty after its head ran, when
                              // state[40] is 1, or when no pattern qualified.
                              this.chooseBehavior(actor, distance, 0);
                           }

                           return;
                        } else {
                           resetAi(actor);
                           return;
                        }
                     }
                  }
               }

               return;
            }
         }
      }
   }

   /**
    * Clears the path and sets the target tile to -1, -1, which is what performAction's mode
    * switches expect before mode 2 or 3 takes over movement.
    */
   private static void clearTarget(Battle actor) {
      actor.path.removeAllElements();
      actor.state[27] = -1;
      actor.state[28] = -1;
   }

   /**
    * Decides how the actor moves during combat, using state[25] and state[26]. Style (2, 2)
    * retreats or wanders only while state[40] is 0. Style 2 with any other state[26] acts only
    * when the path is empty and state[40] is 0. Every other style always chases. attempt 0 allows
    * the wander choices; performAction passes 1 after it turned down an attack roll. Unless
    * state[23] is 4, state[10] ends as 1 even if no new target was chosen.
    */
   private void chooseBehavior(Battle actor, int distance, int attempt) {
      byte[] dir = new byte[5];
      if(actor.state[23] == 4) {
         return;
      }

      if(actor.state[25] == 2) {
         if(actor.state[26] == 2) {
            if(actor.state[40] == 0) {
               // When the player is within 2 tiles and random(10) is 8 or less, the actor retreats
               // and sets state[40] so that attacks stop until it is cleared.
               if(distance <= 2 && this.game.random(10) <= 8) {
                  actor.state[40] = 1;
                  actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
                  // step back in the opposite direction
                  byte away;
                  // The opposite direction is (dir[0] % 4) + 2, with 2 taken away instead when
                  // that goes past 3. Example: 0 gives 2, 1 gives 3, 2 gives 0 and 3 gives 1.
                  if((away = (byte)(dir[0] % 4 + 2)) > 3) {
                     away = (byte)(dir[0] % 4 - 2);
                  }

                  // The retreat target is 1 or 2 tiles from the actor's own tile, then clamped to
                  // the map in the same way chooseWanderTarget does.
                  actor.state[27] = (byte)(actor.state[0] + GameWorld.directions[away][0] * (this.game.random(2) + 1));
                  actor.state[28] = (byte)(actor.state[1] + GameWorld.directions[away][1] * (this.game.random(2) + 1));
                  if(actor.state[27] < 0) {
                     actor.state[27] = 0;
                  } else if(actor.state[27] > this.game.map[0].length - 1) {
                     actor.state[27] = (byte)(this.game.map[0].length - 1);
                  }

                  if(actor.state[28] < 0) {
                     actor.state[28] = 0;
                  } else if(actor.state[28] > this.game.map.length - 1) {
                     actor.state[28] = (byte)(this.game.map.length - 1);
                  }

                  if(actor.state[10] != 1) {
                     actor.setAction(away, away, 1);
                  }
               } else if(attempt == 0 && this.game.random(10) < 3) {
                  actor.state[40] = 1;
                  this.chooseWanderTarget(actor, 2, true);
               } else if(distance >= 2 && this.game.random(10) < 7) {
                  actor.state[27] = this.game.player.state[0];
                  actor.state[28] = this.game.player.state[1];
                  if(actor.state[10] != 1) {
                     actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
                     actor.setAction(dir[0], dir[4], 1);
                     actor.state[7] = (byte)(dir[4] + 4);
                  }
               }
            }
         } else if(actor.path.size() == 0 && actor.state[40] == 0) {
            // This style uses smaller odds and a tighter spread: below 2 to wander with spread 1,
            // then below 7 to chase.
            if(attempt == 0 && this.game.random(10) < 2) {
               actor.state[40] = 1;
               this.chooseWanderTarget(actor, 1, true);
            } else if(this.game.random(10) < 7) {
               actor.state[27] = this.game.player.state[0];
               actor.state[28] = this.game.player.state[1];
               if(actor.state[10] != 1) {
                  actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
                  actor.setAction(dir[0], dir[4], 1);
                  actor.state[7] = (byte)(dir[4] + 4);
               }
            }
         }
      } else {
         // Style 3 changes to style 2 for good once state[3] drops below a third of state[5].
         // Integer division applies, so with state[5] = 10 the threshold is 3.
         if(actor.state[25] == 3 && actor.state[3] < actor.state[5] / 3) {
            actor.state[25] = 2;
         }

         actor.state[27] = this.game.player.state[0];
         actor.state[28] = this.game.player.state[1];
         if(actor.state[10] != 1) {
            actor.directionTo(dir, this.game.player.coords[0], this.game.player.coords[1]);
            actor.setAction(dir[0], dir[4], 1);
            actor.state[7] = (byte)(dir[4] + 4);
         }
      }

      if(actor.state[10] != 1) {
         actor.state[10] = 1;
      }

   }

   /**
    * Advances and draws one frame while the caller blocks. It updates the player, the world mode
    * and all actors, then moves the camera. The draw list is rebuilt with the player first and
    * then every actor in vector order. ticks[0] goes up, the screen repaints and then pauses for
    * 50. The wait loops in animateMove and script command 4 depend on each call moving the world
    * forward.
    */
   final void refreshFrame(boolean moveCamera) {
      this.game.player.update(-1, 0);
      this.game.setMode(-1, 0);
      this.game.updateActors();
      // With moveCamera, the camera is centred on cameraX/cameraY as the caller set them. Without
      // it, the camera follows the player unless cameraLocked is set.
      if(moveCamera) {
         this.game.centerCamera(this.game.cameraX, this.game.cameraY, false, false);
      } else if(!this.game.cameraLocked) {
         this.game.camera.follow(this.game.player);
      }

      this.game.drawList.removeAllElements();
      this.game.addToDrawList(this.game.player);

      for(int i = 0; i < this.game.actors.size(); ++i) {
         this.game.addToDrawList((Battle)this.game.actors.elementAt(i));
      }

      ++this.game.ticks[0];
      this.screen.repaint();
      this.screen.pause(50);
   }

   // Pans the camera in steps of 8 pixels, redrawing after each step.
   private void animateMove(short fromX, short fromY, short toX, short toY, int speed) {
      // If Util reports busy, the method returns at once and the camera does not move.
      if(Util.isBusy()) {
         return;
      }

      // The division gives the sign of the gap (+1 or -1), and the shift turns it into 8 pixels.
      // Java applies / before <<.
      int stepX = 0;
      if(Math.abs(toX - fromX) > 0) {
         stepX = (toX - fromX) / Math.abs(toX - fromX) << 3;
      }

      int stepY = 0;
      if(Math.abs(toY - fromY) > 0) {
         stepY = (toY - fromY) / Math.abs(toY - fromY) << 3;
      }

      int x = fromX;
      int y = fromY;

      // Each axis moves 8 pixels per frame and snaps to its target once it is less than a step
      // away. Example: going from (0, 0) to (20, -5), y snaps to -5 on the first frame and x goes
      // 8, 16, 20, so the pan takes three frames.
      while(x != toX || y != toY) {
         if(Math.abs(x - toX) >= Math.abs(stepX)) {
            x += stepX;
         } else {
            x = toX;
         }

         if(Math.abs(y - toY) >= Math.abs(stepY)) {
            y += stepY;
         } else {
            y = toY;
         }

         this.game.cameraX = (short)x;
         this.game.cameraY = (short)y;
         this.refreshFrame(true);
      }

      // After the pan ends there is a final repaint and a longer pause of 200.
      this.screen.repaint();
      this.screen.pause(200);
   }

   // Script words: bits 28-31 trigger, bits 24-26 condition (bit 27 selects which value it is
   // compared with), bits 20-23 command, the rest are command arguments.
   final boolean executeScript(int[] script, int trigger, int value, int altValue, String[] texts, Battle target) {
      // A value of 7 turns off the whole script and returns false. The method returns true only if
      // a trigger 4 word matched, or at once after command 1. Every word is checked in order. The
      // masks after each shift throw away sign bits, so words with the top bit set still decode
      // correctly. Example: 0x41000000 has trigger 4, condition 1 compared against value (bit 27
      // is clear), and command 0.
      if(script != null && value != 7) {
         boolean handled = false;
         for(int i = 0; i < script.length; ++i) {
            int condition;
            // Condition 0 matches every time. Otherwise the condition must equal value, or
            // altValue when bit 27 is set.
            if((script[i] >> 28 & 15) == trigger && ((condition = script[i] >> 24 & 7) == 0 || ((script[i] >> 27 & 1) == 0 ? condition == value : condition == altValue))) {
               if(trigger == 4) {
                  // A trigger 4 match stops the player (unless it has a path or state[10] is 2)
                  // and clears pending keys, so input held before the event does not carry into
                  // it.
                  if(this.game.player.path.size() == 0 && this.game.player.state[10] != 2) {
                     this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 0);
                  }

                  this.screen.clearKeys();
                  handled = true;
               }

               switch(script[i] >> 20 & 15) {
               case 0: {
                  // Dialog uses bits 14-19 as the index into texts and bits 10-13 as the style.
                  // Any nonzero value in the low four bits makes the target face left or right
                  // toward the player's x while keeping its current action mode.
                  int textIndex = script[i] >> 14 & 63;
                  int style = script[i] >> 10 & 15;
                  if((script[i] & 15) != 0 && target != null) {
                     if(this.game.player.coords[0] > target.coords[0]) {
                        target.setAction(1, 1, target.state[10]);
                     } else {
                        target.setAction(0, 0, target.state[10]);
                     }
                  }

                  String[] lines = Util.split(texts[textIndex], '\n');
                  switch(style) {
                  case 0:
                  default:
                     PopupDialog.getInstance(this.game).reset();
                     continue;
                  case 1:
                  case 2:
                     // Line syntax: '@' followed by a two-digit actor id and a one-digit icon
                     // frame, or '^'; then an optional '$' with a camera-focus actor id; then an
                     // optional title ending at the first ':'. Example: "@0520$12Guard:Halt" gives
                     // actor 5, icon frame 2, focus 12, title "Guard" and text "Halt". Every line
                     // must have at least one character, and at least one more after an '@' or '^'
                     // prefix, or charAt throws.
                     for(int line = 0; line < lines.length; ++line) {
                        short[] icon = null;
                        char prefix = lines[line].charAt(0);
                        int iconFrame = 0;
                        int actorId = 0;
                        if(prefix == '@' || prefix == '^') {
                           lines[line] = lines[line].substring(1);
                           if(prefix == '@') {
                              actorId = Integer.parseInt(lines[line].substring(0, 2));
                              lines[line] = lines[line].substring(2);
                              iconFrame = Integer.parseInt(lines[line].substring(0, 1));
                              lines[line] = lines[line].substring(1);
                              if(iconFrame > 0) {
                                 int group = 0;

                                 // The icon comes from the first entry of image group 1 whose
                                 // imageInfo bits 4-9 equal 40, or from entry 0 if none matches.
                                 // Frames in the text start at 1, so frame n reads index n - 1.
                                 for(int j = 0; j < this.game.imageGroups[1].length; ++j) {
                                    if((this.screen.imageInfo[this.game.imageGroups[1][j]] >> 4 & 63) == 40) {
                                       group = j;
                                       break;
                                    }
                                 }

                                 icon = this.screen.imageFrames[this.game.imageGroups[1][group]][iconFrame - 1];
                              }
                           }

                           if(lines[line].charAt(0) == '$') {
                              lines[line] = lines[line].substring(1);
                              String idText = lines[line].substring(0, 2);
                              byte focusId;

                              // The focus id takes two digits when they parse as a number; if not,
                              // it takes one digit. So "$3x" uses 3 and leaves "x" in the text.
                              try {
                                 focusId = (byte)Integer.parseInt(idText);
                                 lines[line] = lines[line].substring(2);
                              } catch (Exception e) {
                                 focusId = (byte)Integer.parseInt(lines[line].substring(0, 1));
                                 lines[line] = lines[line].substring(1);
                              }

                              for(int j = 0; j < this.game.actors.size(); ++j) {
                                 Battle other = (Battle)this.game.actors.elementAt(j);
                                 if(iconFrame > 0 && actorId == other.state[13]) {
                                    PopupDialog.getInstance(this.game);
                                    PopupDialog.getInstance(this.game);
                                 }

                                 // The camera pans to the first actor whose state[13] matches the
                                 // focus id; an id of 0 moves nothing.
                                 if(focusId != 0 && other.state[13] == focusId) {
                                    this.animateMove(this.game.cameraX, this.game.cameraY, other.coords[0], other.coords[1], 8);
                                    break;
                                 }
                              }
                           }

                           for(int j = 0; j < lines[line].length(); ++j) {
                              if(lines[line].charAt(j) == ':') {
                                 PopupDialog.getInstance(this.game).title = lines[line].substring(0, j);
                                 lines[line] = lines[line].substring(j + 1);
                                 break;
                              }
                           }

                           PopupDialog.getInstance(this.game).showWithIcon(lines[line], icon, style);
                        }
                     }

                     PopupDialog.getInstance(this.game).reset();
                     continue;
                  case 3:
                     // Style 3 shows every line as plain text with display style 4 and no icon,
                     // title or camera work.
                     for(int line = 0; line < lines.length; ++line) {
                        PopupDialog.getInstance(this.game).showWithIcon(lines[line], null, 4);
                     }

                     PopupDialog.getInstance(this.game).reset();
                     continue;
                  }
               }
               case 1:
                  // Fields: map id in bits 12-19, tile x in bits 7-11, tile y in bits 2-6, facing
                  // in bits 0-1. The method returns right after, so no later word runs against the
                  // newly loaded map.
                  this.startEncounter(script[i] >> 12 & 255, script[i] >> 7 & 31, script[i] >> 2 & 31, script[i] & 3);
                  return true;
               case 2: {
                  // The low 20 bits are written to the target's coords[2] when there is a target.
                  // Without one they go to variable 5 for the map script, found by comparing
                  // references with scripts[0], or to variable 4 for any other script.
                  int amount = script[i] & 1048575;
                  if(target != null) {
                     target.coords[2] = (short)amount;
                  } else if(script == this.game.scripts[0]) {
                     this.game.variable(5, amount, true);
                  } else {
                     this.game.variable(4, amount, true);
                  }
                  continue;
               }
               case 3:
                  this.game.flag(script[i] >> 12 & 255, script[i] >> 4 & 255, script[i] & 15, true);
                  continue;
               case 4: {
                  // Sub-command in bits 17-19, arg1 in bits 12-16, arg2 in bits 6-11, arg3 in bits
                  // 0-5.
                  int command = script[i] >> 17 & 7;
                  int arg1 = script[i] >> 12 & 31;
                  int arg2 = script[i] >> 6 & 63;
                  int arg3 = script[i] & 63;
                  switch(command) {
                  case 0: {
                     // The patrol list is read from texts[arg1], one number per line, which
                     // performAction uses as x, y pairs. This needs a non-null target and switches
                     // it to patrol mode.
                     String[] points = Util.split(texts[arg1], '\n');
                     target.patrol = new byte[points.length];

                     for(int k = 0; k < target.patrol.length; ++k) {
                        target.patrol[k] = (byte)Integer.parseInt(points[k]);
                     }

                     target.state[29] = 1;
                     continue;
                  }
                  case 1:
                     this.game.variable(0, 11, true);
                     this.game.sceneParam = (byte)arg2;
                     this.game.sceneId = (byte)arg1;
                     this.game.sceneQueue.removeAllElements();
                     this.game.sceneQueue.trimToSize();
                     this.screen.state = 4;
                     continue;
                  case 2: {
                     this.screen.showMenu(Util.split(this.screen.texts[9], '\n'), 0, -1, -1, true);
                     byte choice;
                     if((choice = (byte)this.screen.menuChoice) >= 0) {
                        // Teleport destinations come from player.records: entries 0-2 give map, x
                        // and y, and entry 3 being 0 blocks the choice with a message. The
                        // purchase is asked for only while unlocks[0] is 0, and a success sets it
                        // so later teleports skip it. Unlike command 1, the word loop carries on
                        // after this startEncounter.
                        if(this.game.player.records[choice][3] == 0) {
                           PopupDialog.getInstance(this.game).showWithIcon(this.game.labels[92], null, 2);
                        } else if(PopupDialog.getInstance(this.game).showAndWait(this.game.labels[71] + Util.split(this.screen.texts[9], '\n')[choice] + "?", 0)) {
                           boolean allowed = true;
                           if(this.screen.unlocks[0] == 0) {
                              if(this.game.purchase(5, " IF6", 1)) {
                                 this.screen.unlocks[0] = 1;
                              } else {
                                 allowed = false;
                              }
                           }

                           if(allowed) {
                              this.startEncounter(this.game.player.records[choice][0], this.game.player.records[choice][1], this.game.player.records[choice][2], this.game.player.state[9]);
                              this.game.logic.spawnEffect(this.game.player.coords[0], this.game.player.coords[1], 0, 20, 80, null);
                           }
                        }
                     }
                     continue;
                  }
                  case 3: {
                     String[] options = new String[]{this.game.labels[43], this.game.labels[44], this.game.labels[45]};
                     this.screen.showMenu(options, 0, -1, -1, true);
                     byte choice;
                     if((choice = (byte)this.screen.menuChoice) >= 0 && PopupDialog.getInstance(this.game).showAndWait(this.game.labels[73] + this.game.labels[choice + 43] + "?", 0)) {
                        if(this.game.player.element != choice) {
                           // The first configure call runs while the old element is still set, and
                           // the second runs after the new one is stored, both with the same level
                           // values. The two calls must stay in this order around the assignment.
                           byte level = this.game.player.state[5];
                           this.game.player.configure(1, level - 1, -1, true);
                           this.game.player.element = choice;
                           this.game.player.configure(level, level - 1, 1, true);
                           PopupDialog.getInstance(this.game).showWithIcon(this.game.labels[89] + this.game.labels[choice + 43], null, 2);
                        } else {
                           PopupDialog.getInstance(this.game).showWithIcon(this.game.labels[74] + this.game.labels[choice + 43], null, 2);
                        }
                     }
                     continue;
                  }
                  case 4:
                     if(PopupDialog.getInstance(this.game).showAndWait(this.game.labels[72], 0) && this.game.purchase(6, " IF11", 1)) {
                        // The refund is the sum of element 1 of every skill, and it is added
                        // before those entries are zeroed. The four equipment slots are unequipped
                        // and set to -1.
                        int refund = 0;

                        for(int k = 0; k < this.game.player.skills.length; ++k) {
                           refund += this.game.player.skills[k][1];
                        }

                        this.game.player.gold += refund;

                        for(int k = 0; k < 4; ++k) {
                           this.game.logic.unequip(this.game.player, this.game.player.equipped[k], -1);
                           this.game.player.equipped[k] = -1;
                        }

                        for(int k = 0; k < this.game.player.skills.length; ++k) {
                           this.game.player.skills[k][1] = 0;
                        }

                        PopupDialog.getInstance(this.game).showWithIcon(this.game.labels[90], null, 2);
                     }
                     continue;
                  case 5: {
                     short[] pixel = new short[2];
                     this.game.tileToPixel(arg2, arg3, pixel);
                     // cutscene stays true for the whole pan, so performAction skips normal AI in
                     // each refreshFrame this pan runs.
                     this.game.cutscene = true;
                     this.animateMove(this.game.cameraX, this.game.cameraY, pixel[0], pixel[1], 8);
                     this.game.cutscene = false;
                     continue;
                  }
                  case 6:
                     // With arg1 2 the script waits arg2 * 10 frames, for example 30 frames when
                     // arg2 is 3. With arg1 1 the letterbox is turned on from size 0. Any other
                     // arg1 turns it off. A nonzero arg2 blocks until the letterbox size reaches
                     // one fifth of the screen height, or zero when closing.
                     if(arg1 == 2) {
                        int frames = 0;
                        while(frames < arg2 * 10) {
                           ++frames;
                           this.refreshFrame(true);
                        }
                        continue;
                     }

                     if(arg1 == 1) {
                        this.game.camera.letterbox = true;
                        this.game.camera.letterboxSize = 0;
                        if(arg2 != 0) {
                           while(this.game.camera.letterboxSize < Util.screenHeight / 5) {
                              this.refreshFrame(true);
                           }
                        }
                        continue;
                     }

                     this.game.camera.letterbox = false;
                     if(arg2 != 0) {
                        while(this.game.camera.letterboxSize > 0) {
                           this.refreshFrame(true);
                        }
                     }
                     continue;
                  case 7:
                     if(PopupDialog.getInstance(this.game).showAndWait(this.screen.getText(4, 9), 0)) {
                        this.screen.saveManager = new SaveManager(this.game);
                        this.screen.saveManager.runMenu(true);
                        this.screen.saveManager = null;
                     }

                     // These copies and state[48] = 5 run whether or not the save prompt was
                     // accepted.
                     this.game.player.coords[3] = this.game.player.coords[5];
                     this.game.player.coords[4] = this.game.player.coords[6];
                     this.game.player.state[48] = 5;
                     continue;
                  default:
                     continue;
                  }
               }
               case 5:
                  if(target != null) {
                     // Actor id in bits 14-19, tile x in bits 8-13, tile y in bits 2-7, facing in
                     // bits 0-1. The word is ignored when there is no target.
                     int actorId = script[i] >> 14 & 63;
                     int tileX = script[i] >> 8 & 63;
                     int tileY = script[i] >> 2 & 63;
                     int facing = script[i] & 3;
                     target.state[13] = (byte)actorId;
                     target.configure(tileX, tileY, 0, false);
                     target.setAction(facing, facing, 0);
                  }
                  continue;
               case 6: {
                  int stat = script[i] >> 13 & 127;
                  // The change is stored with a bias of 500, so raw values 0 to 1023 mean -500 to
                  // 523; for example, raw 520 means +20. When kind is 4, the stat argument is
                  // replaced by ten times the change.
                  int change = (script[i] >> 3 & 1023) - 500;
                  int kind;
                  if((kind = script[i] & 7) == 4) {
                     stat = change * 10;
                  }

                  this.game.player.changeStat(stat, kind, change);
                  continue;
               }
               case 7: {
                  int kind = script[i] >> 14 & 63;
                  // The amount is 14 bits with a bias of 8000, so it runs from -8000 to 8383. Kind
                  // 0 adds experience, kind 1 adds gold, and other kinds do nothing.
                  int amount = (script[i] & 16383) - 8000;
                  if(kind == 0) {
                     this.game.player.addExp(amount);
                  } else if(kind == 1) {
                     this.game.player.gold += amount;
                  }
                  continue;
               }
               case 8: {
                  // Map id in bits 10-19, new state in bits 5-9, slot in bits 0-4. A new state of
                  // 0 leaves the stored flag as it is. On the current map, though, every actor
                  // bound to that slot through state[8] still has its AI turned off by setting
                  // state[7] to -1.
                  int currentMap = this.game.variable(2, 0, false);
                  int mapId = script[i] >> 10 & 1023;
                  int slot = script[i] & 31;
                  int newState = script[i] >> 5 & 31;
                  if(this.game.flagArrays[mapId] != null) {
                     if(newState > 0) {
                        this.game.flagArrays[mapId][slot] = (byte)newState;
                     }

                     if(mapId == currentMap) {
                        for(int k = 0; k < this.game.actors.size(); ++k) {
                           Battle other;
                           if((other = (Battle)this.game.actors.elementAt(k)).state[8] == slot) {
                              other.state[7] = -1;
                           }
                        }
                     }
                  }
                  continue;
               }
               case 9:
                  this.game.logic.spawnObject(script[i] >> 15 & 31, script[i] >> 12 & 7, (byte)(script[i] >> 6 & 63), (byte)(script[i] & 63));
                  continue;
               case 10: {
                  int kind = script[i] >> 16 & 15;
                  int questId = script[i] >> 11 & 31;
                  int amount = script[i] >> 3 & 255;
                  int mode = script[i] & 7;
                  // Kind in bits 16-19, quest in bits 11-15, amount in bits 3-10, mode in bits
                  // 0-2. Kinds 2 and 4 are checks; they run the same script again with trigger 9
                  // on success and trigger 10 on failure, so yes and no branches are words with
                  // those triggers.
                  switch(kind) {
                  case 0:
                  case 1:
                  case 3:
                  default:
                     this.game.logic.updateQuest(target, kind, questId, amount, mode);
                     continue;
                  case 2:
                     // With amount 1, the check passes when the quest's status in entry 0 is
                     // already 1 or 2. Any other amount must match the status exactly.
                     if(amount == 1) {
                        if(this.game.quests[questId][0] != amount && this.game.quests[questId][0] != 2) {
                           this.executeScript(script, 10, value, altValue, texts, target);
                        } else {
                           this.game.controller.executeScript(script, 9, value, altValue, texts, target);
                        }
                     } else if(this.game.quests[questId][0] == amount) {
                        this.game.controller.executeScript(script, 9, value, altValue, texts, target);
                     } else {
                        this.executeScript(script, 10, value, altValue, texts, target);
                     }
                     continue;
                  case 4:
                     // Quests whose type in entry 1 is 1 or 3 are checked against the player's
                     // items, using entry 3 as the needed count. Other quests pass when the
                     // progress in entry 4 has reached entry 3.
                     if(this.game.quests[questId][1] == 1 || this.game.quests[questId][1] == 3) {
                        if(this.game.player.hasItem(mode, amount, this.game.quests[questId][3])) {
                           this.executeScript(script, 9, value, altValue, texts, target);
                        } else {
                           this.executeScript(script, 10, value, altValue, texts, target);
                        }
                        continue;
                     }

                     if(this.game.quests[questId][4] >= this.game.quests[questId][3]) {
                        this.executeScript(script, 9, value, altValue, texts, target);
                     } else {
                        this.executeScript(script, 10, value, altValue, texts, target);
                     }
                     continue;
                  }
               }
               case 11: {
                  int textIndex = script[i] >> 15 & 31;
                  int type = script[i] >> 12 & 7;
                  int item = script[i] >> 5 & 127;
                  int count;
                  // Text index in bits 15-19, item type in bits 12-14, item in bits 5-11, count in
                  // bits 0-4. A count of 0 skips the item check. The yes branch (trigger 9) runs
                  // only if the item check passes and the player confirms; otherwise the no branch
                  // (trigger 10) runs.
                  if((count = script[i] & 31) <= 0 || this.game.player.hasItem(type, item, count)) {
                     if(PopupDialog.getInstance(this.game).showAndWait(texts[textIndex], 0)) {
                        this.executeScript(script, 9, value, altValue, texts, target);
                        continue;
                     }
                  }

                  this.executeScript(script, 10, value, altValue, texts, target);
                  continue;
               }
               case 12:
               default:
                  continue;
               case 13:
                  // Arguments: id from bits 14-19, a two-bit value from bits 12-13, and tile x and
                  // y from bits 6-11 and 0-5.
                  this.game.logic.spawnActor(script[i] >> 14 & 63, script[i] >> 12 & 3, (byte)(script[i] >> 6 & 63), (byte)(script[i] & 63));
                  continue;
               case 14: {
                  // Kind in bits 17-19, object id in bits 5-16, param in bits 0-4. Kind 7 turns
                  // off the target's AI. Any other kind asks for confirmation, then turns the
                  // player toward the target and starts action mode 2 with a timer of random(kind
                  // + 1) + 3. This command needs a non-null target.
                  int kind = script[i] >> 17 & 7;
                  int objectId = script[i] >> 5 & 4095;
                  int param = script[i] & 31;
                  if(kind == 7) {
                     target.state[7] = -1;
                  } else if(target.state[7] > -1 && PopupDialog.getInstance(this.game).showAndWait(this.game.labels[80], 0)) {
                     byte[] dir = new byte[5];
                     this.game.player.directionTo(dir, target.coords[0], target.coords[1]);
                     this.game.player.actionTimer = (byte)(this.game.random(kind + 1) + 3);
                     this.game.player.actionTarget = (short)objectId;
                     this.game.player.actionParam = (byte)param;
                     this.game.player.setAction(dir[0], dir[0], 2);
                  }
               }
               }
            }
         }

         return handled;
      }

      return false;
   }

   /**
    * Runs the map script or the screen's own script for one trigger, with a null target, so
    * command 2 falls back to a variable and command 5 is skipped. The map script is checked
    * against the flag value (flag called with -1) or, through bit 27, against the map id. The
    * screen script is checked against the map id in both places.
    */
   public final void playScene(int trigger, boolean mapScript) {
      int mapId = this.game.variable(1, 0, false);
      if(mapScript) {
         if(this.game.scripts != null) {
            this.executeScript(this.game.scripts[0], trigger, this.game.flag(-1, 0, 0, false), mapId, this.game.scriptTexts[0], null);
         }
         return;
      }

      this.executeScript(this.screen.script, trigger, mapId, mapId, this.screen.texts, null);
   }
}
