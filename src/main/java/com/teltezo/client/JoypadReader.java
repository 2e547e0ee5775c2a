/*
 * Turns raw events from the first Linux joystick device into the game's key presses and releases,
 * on a background thread that the constructor starts. Each 8-byte record read from the device is
 * split into a value, an event type and a button or axis number. Buttons 0, 1, 3 and 4 map to
 * fixed key codes, and the first two axes map to the arrow keys. axisX and axisY keep the previous
 * axis values, so that a sign change or a return to zero releases the key that was pressed before.
 */
package com.teltezo.client;

import java.awt.Event;
import java.io.FileInputStream;
import java.io.IOException;

/** 
 * <p> Polls Linux joypad devices for events.</p>
 *
*/
public final class JoypadReader implements Runnable {

    /**
     * Holds one Linux joystick event record: a 4-byte timestamp, a signed 16-bit value, a type
     * byte and a number byte.
     */
    private byte[] buffer = new byte[8];
    /**
     * Last value seen on axis 0 and on axis 1. Only the reader thread reads and writes them, and
     * both start at 0, which counts as centred.
     */
    private int axisX,axisY;
    private Game game;

    public JoypadReader(Game game){
        this.game = game;
        // game is assigned before the thread starts, so run always sees it; reading begins at
        // construction, with no separate start call.
        new Thread(this).start();
    }

    public final void run(){
        // A missing device throws an IOException, which prints a message and ends the thread. The
        // stream is closed when a read fails.
        try (FileInputStream stream = new FileInputStream("/dev/input/js0")) {
            while (true){
                // A read that returns fewer than 8 bytes is dropped rather than combined with the
                // next read.
                if (stream.read(buffer) == 8){
                    // The value is little-endian: buffer[5] keeps its sign through sign extension
                    // and buffer[4] is masked to 0..255. Low byte 0x00 with high byte 0x80 gives
                    // -32768, and 0xff with 0x7f gives 32767.
                    int value = buffer[5] << 8 | (buffer[4] & 0xff);
                    // The joystick API adds a 0x80 flag to synthetic initial-state events, so
                    // those types (129 and 130) match neither 1 nor 2 and are ignored.
                    int event = buffer[6] & 0xff;
                    int number = buffer[7] & 0xff;
                    // button event
                    if (event == 1){
                        // Only buttons 0, 1, 3 and 4 are mapped, and any nonzero value counts as a
                        // press; other buttons are ignored.
                        if (number == 0){
                            if (value == 0){
                                game.handleKeyUp(32);
                            }
                            else {
                                game.handleKeyDown(32);
                            }
                        }
                        if (number == 1){
                            if (value == 0){
                                game.handleKeyUp(Event.HOME);
                            }
                            else {
                                game.handleKeyDown(Event.HOME);
                            }
                        }
                        if (number == 3){
                            if (value == 0){
                                game.handleKeyUp(Event.F1);
                            }
                            else {
                                game.handleKeyDown(Event.F1);
                            }
                        }
                        if (number == 4){
                            if (value == 0){
                                game.handleKeyUp(Event.F2);
                            }
                            else {
                                game.handleKeyDown(Event.F2);
                            }
                        }
                    }
                    // axis event
                    if (event == 2){
                        // Any nonzero value counts as pressed, with no dead zone. A zero value, or
                        // one of the other sign, releases the direction recorded from the previous
                        // value.
                        if (number == 0){
                            // Every positive event sends a key-down for RIGHT again, even while it
                            // is already held, because the axis reports many values as the stick
                            // moves.
                            if (value > 0){
                                if (axisX < 0){
                                    game.handleKeyUp(Event.LEFT);
                                }
                                game.handleKeyDown(Event.RIGHT);
                            }
                            else if (value < 0){
                                if (axisX > 0){
                                    game.handleKeyUp(Event.RIGHT);
                                }
                                game.handleKeyDown(Event.LEFT);
                            }
                            else {
                                // When the previous value was zero or negative, LEFT is released,
                                // so a zero that follows a zero still sends a LEFT release.
                                if (axisX > 0){
                                    game.handleKeyUp(Event.RIGHT);
                                }
                                else {
                                    game.handleKeyUp(Event.LEFT);
                                }
                            } 
                            // Stored after the key calls, so that the next event is compared
                            // against this one.
                            axisX = value;
                        }
                        // Axis 1 uses the same release rules as axis 0: positive values are DOWN
                        // and negative values are UP.
                        if (number == 1){
                            if (value > 0){
                                if (axisY < 0){
                                    game.handleKeyUp(Event.UP);
                                }
                                game.handleKeyDown(Event.DOWN);
                            }
                            else if (value < 0){
                                if (axisY > 0){
                                    game.handleKeyUp(Event.DOWN);
                                }
                                game.handleKeyDown(Event.UP);
                            }
                            else {
                                if (axisY > 0){
                                    game.handleKeyUp(Event.DOWN);
                                }
                                else {
                                    game.handleKeyUp(Event.UP);
                                }
                            } 
                            axisY = value;
                        }
                    }
                }
            }
        }catch (IOException ex){
            // Any IOException, including one from a failed read partway through, ends the thread
            // here with no retry.
            System.out.println("Linux USB Joypad not found.");
        }
    }

}
