package com.teltezo.client;

import java.io.FileInputStream;
import java.io.IOException;

/** 
 * <p> Polls Linux joypad devices for events.</p>
 *
*/
public final class JoypadReader implements Runnable {

    /**
     * Holds one Linux joystick event of 8 bytes: a 4-byte time, a 2-byte value, a type byte and a
     * button or axis number.
     */
    private byte[] buffer = new byte[8];
    private int axisX,axisY;
    private Game game;

    /**
     * The thread starts inside the constructor, so the handleKey calls come from that thread, not
     * the caller's.
     */
    public JoypadReader(Game game){
        this.game = game;
        new Thread(this).start();
    }

    public final void run(){
        // A missing device throws an IOException, which prints a message and ends the thread. The
        // stream is closed when a read fails.
        try (FileInputStream stream = new FileInputStream("/dev/input/js0")) {
            while (true){
                // Reads shorter than a full event are dropped.
                if (stream.read(buffer) == 8){
                    // Signed 16-bit little-endian value. For example, byte 4 = 0x01 and byte 5 =
                    // 0x80 give -32767, because byte 5 sign-extends.
                    int value = buffer[5] << 8 | (buffer[4] & 0xff);
                    // Type 1 is a button and type 2 an axis. Startup events carry the 0x80 bit, so
                    // they match neither and are ignored.
                    int event = buffer[6] & 0xff;
                    int number = buffer[7] & 0xff;
                    // button event
                    if (event == 1){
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
                                game.handleKeyUp(1000);
                            }
                            else {
                                game.handleKeyDown(1000);
                            }
                        }
                        if (number == 3){
                            if (value == 0){
                                game.handleKeyUp(1008);
                            }
                            else {
                                game.handleKeyDown(1008);
                            }
                        }
                        if (number == 4){
                            if (value == 0){
                                game.handleKeyUp(1009);
                            }
                            else {
                                game.handleKeyDown(1009);
                            }
                        }
                    }
                    // axis event
                    if (event == 2){
                        // Any nonzero value counts as pressed, with no dead zone. A zero value, or
                        // one of the other sign, releases the direction recorded from the previous
                        // value.
                        if (number == 0){
                            if (value > 0){
                                if (axisX < 0){
                                    game.handleKeyUp(1006);
                                }
                                game.handleKeyDown(1007);
                            }
                            else if (value < 0){
                                if (axisX > 0){
                                    game.handleKeyUp(1007);
                                }
                                game.handleKeyDown(1006);
                            }
                            else {
                                if (axisX > 0){
                                    game.handleKeyUp(1007);
                                }
                                else {
                                    game.handleKeyUp(1006);
                                }
                            } 
                            axisX = value;
                        }
                        if (number == 1){
                            if (value > 0){
                                if (axisY < 0){
                                    game.handleKeyUp(1004);
                                }
                                game.handleKeyDown(1005);
                            }
                            else if (value < 0){
                                if (axisY > 0){
                                    game.handleKeyUp(1005);
                                }
                                game.handleKeyDown(1004);
                            }
                            else {
                                if (axisY > 0){
                                    game.handleKeyUp(1005);
                                }
                                else {
                                    game.handleKeyUp(1004);
                                }
                            } 
                            axisY = value;
                        }
                    }
                }
            }
        }catch (IOException ex){
            System.out.println("Linux USB Joypad not found.");
        }
    }

}
