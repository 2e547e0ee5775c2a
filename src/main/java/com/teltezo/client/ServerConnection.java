/*
 * Speaks the game's binary protocol with the server, over a socket that init opens using the host
 * name and port from the XML configuration. Incoming messages reach the on* handlers, which read
 * their fields from the inherited input in wire order and update the GameBoard. Outgoing messages
 * are written by synchronized send methods, each putting one leading type byte and then its fields
 * on the inherited output. Here the inherited connected flag becomes true only when the first
 * labeled sprite arrives in onJoin, which also records the local player's id and name; many
 * handlers and senders do nothing until then.
 */
package com.teltezo.client;

import com.teltezo.client.display.LabeledSprite;
import com.teltezo.client.display.PickupSprite;
import com.teltezo.client.display.TextPanel;
import com.teltezo.client.display.WeaponSprite;
import com.teltezo.io.Connection;
import com.teltezo.io.Mover;
import com.teltezo.io.Packet;
import com.teltezo.io.PacketWriter;
import com.teltezo.io.ProtocolException;
import com.teltezo.io.model.MapObject;
import com.teltezo.io.xml.Attributes;
import com.teltezo.io.xml.XmlParser;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/** 
 * <p> Implements the client server connection and protocol. </p>
 *
*/
public final class ServerConnection extends Connection implements Packet,ChatListener {

    /**
     * Both are set in onJoin. writeTo sends them, so onJoin must run first, because writeInt on a
     * null Integer throws NullPointerException when it unboxes.
     */
    private Integer playerId;
    private String playerName;
    private GameBoard display;
    private Game game;

    public ServerConnection(Game game,GameBoard display){
        this.game = game;
        this.display = display;
    }
   
    /**
     * typeId and writeTo let this object be sent as a packet that carries the local player's id
     * and then its name.
     */
    public final byte typeId(){
        return 53;
    }

    public final void writeTo(PacketWriter output)throws IOException {
        output.writeInt(playerId);
        output.writeUTF(playerName);
    }

    public final void init()throws ProtocolException{
        try {
            // The "host" element must supply both name and port, and they are read before any
            // socket is opened.
            Attributes node = XmlParser.elementsById.getAttributes("host");
            System.out.println(node);
            connect(new Socket(node.getString("name"),node.getInt("port")));
            // The game's flag reflects only whether the socket opened; the connected flag that
            // gates sending is set later, in onJoin.
            game.setConnected(true);
        }catch(IOException ex){
            game.setConnected(false);
            throw new ProtocolException(ex);
        }
    }
    
    public final void sendChat(String value){
        // An empty message is skipped, and an IOException is printed rather than thrown, so the
        // caller never sees a send failure.
        if (!value.equals("")){
            try {
                writeChat(value);
            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
    }

    public final void submitLogin(String username,String password,String email,int character_id,int color)throws IOException {
        // The checks run in order, and the first one that fails shows a message and sends nothing.
        // A null or empty email means a login to an existing account; any other email leads to
        // registration.
        if (username.length() <= 0){
            display.showMessage("enter name");
        }
        else if (password.length() <= 0){
            display.showMessage("enter password");
        }
        else if (email == null || email.length() <= 0){
            sendPasswordLogin(username,password);
        }
        else if (email.indexOf("@") <= 0 || email.lastIndexOf(".")
            <= email.indexOf("@") || email.length() - 2 <=
            email.lastIndexOf(".")){
            display.showMessage("wrong e-mail address");
        }
        else if (character_id <= 0){
            display.showMessage("select character");
        }
        else {
            sendRegister(username,password,email,character_id,color);
        }
    }
    
    public final void onSay()throws IOException {
        Integer id = new Integer(input.readInt());
        String text = input.readUTF();
        // The cast assumes the entity is a LabeledSprite. For an unknown id the text is dropped,
        // but both fields have already been read, so the stream stays aligned.
        LabeledSprite sprite = (LabeledSprite)display.getEntity(id);
        if (sprite != null){
            // Duration is ten times the text length, with a floor of 25 characters. "hi" gives
            // 250, and a 40-character text gives 400.
            int length = text.length();
            if (length < 25){
                length = 25;
            }
            sprite.setText(text,length * 10);
        }
    }

    public final void onJoin()throws IOException {
        WeaponSprite weapon_sprite = null;
        if (input.readBoolean()){
            // Java evaluates arguments left to right, so the reads follow wire order: a type byte,
            // an id, a name, then two ints.
            weapon_sprite = new LabeledSprite(input.readByte(),input.readInt(),
                input.readUTF(),input.readInt(),input.readInt(),game);
            // The first labeled sprite to arrive before connected is set is taken as the local
            // player.
            if (!connected){
                display.getMessageBox().setColor(0xff010101);
                LabeledSprite player_sprite = (LabeledSprite)weapon_sprite;
                // An extra string is read and discarded only in this first-join case.
                input.readUTF();
                connected = true;
                // onRemoveEntity, sendEntityAction and writeTo all rely on this recorded id.
                playerId = player_sprite.getSpriteId();
                playerName = player_sprite.getText();
                player_sprite.setDraggable(false);
                TextPanel widget = player_sprite.getTextBox(); 
                // Text typed into the player's own text box is routed through this ChatListener to
                // sendChat.
                widget.setController(this);
                Game.requestFocus(widget);
                game.resetWidgets();
                game.playSound("success.au");
                display.setPlayer(player_sprite);
            }
        }
        else {
            // For an entry that is not labeled, the wire order is type, id, x and y, then a byte
            // and a string that are read only to skip them.
            byte type = input.readByte();
            int id = input.readInt();
            weapon_sprite = new WeaponSprite(type,id,0,game);
            int x = input.readByte();
            int y = input.readByte();
            input.readByte();
            input.readUTF();
            // x and y were read as bytes into ints, so casting them back to byte loses nothing.
            weapon_sprite.setPositionFromBytes((byte)x,(byte)y);
            weapon_sprite.start();
        }
        // Both kinds of sprite are added, and each then takes its velocity from its current
        // action.
        display.addEntity(weapon_sprite);
        weapon_sprite.setVelocityFromAction();
    }

    public final void onSync()throws IOException {
        // The board reads its own sync payload, then advances one tick.
        display.readFrom(input);
        display.tick();
    }

    public final void onRemoveEntity()throws IOException {
        Integer id = new Integer(input.readInt());
        // A removal that targets the local player is ignored, so the player's sprite stays on the
        // board.
        if (!id.equals(playerId)){
            display.removeEntity(id);
        }
    }

    public final void onEntityState()throws IOException {
        // Here the entity id is read as a short, whereas the other handlers read ids as int.
        Integer character_id = new Integer(input.readShort());
        if (display.hasEntity(character_id)){
            WeaponSprite character = (WeaponSprite)display.getEntity(character_id);
            character.readFrom(input);
            character.updateFrames();
        }
        else {
            // unknown entity: consume its state and discard it
            new Mover(0,0).readFrom(input);
            System.out.println("whups!");
        }
    }
        
    public final void onPieceTaken()throws IOException {
        // When not connected, nothing is read from the stream.
        if (connected){
            MapObject object = new MapObject();
            object.setType(input.readByte());
            object.readFrom(input);
            display.removePiece(new Integer(object.getId()));
            // Pieces of type 30 add their value to the local player's score, and the status
            // display is refreshed.
            if (object.getType() == 30){
                display.getPlayer().score += object.getValue();
                display.showPlayerStatus();
            }
        }
    }

    public final void onStatus()throws IOException {
        // Only code 7 carries an extra field, a short shown after "ping"; the other codes carry
        // nothing more.
        int error = input.readByte();
        switch (error){
            case 1:
                display.showMessage("wrong password");
                break;
            case 2:
                game.createCharacterForm();
                break;
            case 3:
                display.showMessage("name occupied");
                break;
            case 4:
                display.showMessage("allready logged in");
                break;
            case 5:
                display.showMessage("server failure");
                break;
            case 6:
                display.showMessageWithCode("too late",false,0xff00ff00,100);
                break;
            case 7:
                display.showMessageWithCode("ping " + input.readShort(),false,0xff00ff00,50);
                break;
            case 9:
                display.showMessageWithCode("save successful",false,0xff00ff00,50);
                break;
            case 10:
                display.showMessageWithCode("no privilege",false,0xffff0000,50);
                break;
            default:
                // Unlisted codes, 8 among them, are only logged.
                System.out.println("WARNING: Received error " + error + ".");
                break;
        }
    }
    
    public final void onText(){
        if (connected){
            System.out.println("TEXT");
        }
    }
    
    public final void onStory(){
        if (connected){
            System.out.println("STORY");
        }
    }

    public final void onAddPiece()throws IOException {
        if (connected){
            MapObject object = new MapObject();
            object.setType(input.readByte());
            object.readFrom(input);
            PickupSprite sprite = new PickupSprite(object.getType(),object.getId(),
                object.getValue(),object.getName(),game);
            // Masking keeps only the low eight bits, so a stored -1 becomes 255.
            sprite.setPosition(object.getX() & 0xff,object.getY() & 0xff);
            sprite.resetFrames();
            display.addPiece(sprite);
        }
    }
      
    public final void onRemovePiece()throws IOException {
        if (connected){
            display.removePiece(new Integer(input.readInt()));
        }
    }

    public final void onHandshake()throws IOException {
        // The boolean is read before the long and both are echoed straight back through
        // sendStatus.
        sendStatus(input.readBoolean(),input.readLong());
    }

    public final void onError(ProtocolException ex){
        // While the game is not running, the handler only prints the cause's stack trace.
        if (game.isRunning()){
            display.showMessage("connection lost",0xffff0000);
            game.stop();
            disconnect();
        }
        ex.getCause().printStackTrace();
    }

    /**
     * Every send method is synchronized on this connection, so two callers cannot interleave the
     * bytes of different messages.
     */
    private synchronized void sendStatus(boolean online,long time)throws IOException {
        output.writeByte(58);
        output.writeBoolean(online);
        output.writeLong(time);
        flush();
    }

    private synchronized void writeChat(String message)throws IOException {
        if (connected){
            output.writeByte(52);
            output.writeUTF(message);
            flush();
        }
    }

    private synchronized void sendPasswordLogin(String name,String password)throws IOException {
        // Login is sent without checking connected, since connected becomes true only after the
        // server answers with a join.
        display.showMessage("waiting for reply",false);
        output.writeByte(53);
        output.writeUTF(name);
        output.writeUTF(password);
        flush();
    }

    public final synchronized void sendRoomRequest(int id)throws IOException {
        if (connected){
            output.writeByte(54);
            output.writeInt(id);
            flush();
        }
    }

    public final synchronized void sendLeave()throws IOException {
        if (connected){
            output.writeByte(55);
            flush();
        }
    }

    public final synchronized void sendAction(byte action)throws IOException {
        // Unlike the other senders, this checks output rather than connected, so an action can be
        // sent before login completes.
        if (output != null){
            output.writeByte(56);
            output.writeByte(action);
            flush();
        }
    }

    /**
     * The character id is written as a single byte.
     */
    private synchronized void sendRegister(String name,String password,
        String email,int character_id,int color)throws IOException {
        display.showMessage("waiting for reply",false);
        output.writeByte(57);
        output.writeUTF(name);
        output.writeUTF(password);
        output.writeUTF(email);
        output.writeByte(character_id);
        output.writeInt(color);
        flush();
    }

    public final synchronized void sendEntityAction(byte action)throws IOException {
        if (connected){
            // The local player's entity must already be on the board. Its action is set, the
            // sprite is sent as a packet, and its animation frames are updated.
            WeaponSprite sprite = (WeaponSprite)display.getEntity(playerId);
            sprite.setAction(action);
            send(sprite);
            sprite.updateFrames();
        }
    }

    public final synchronized void sendPickup(Integer pieceId)throws IOException {
        if (connected){
            output.writeByte(59);
            output.writeInt(pieceId);
        }
    }

    public final synchronized void sendRecord(MapObject object)throws IOException {
        if (connected){
            output.writeByte(60);
            // After the type byte, the record writes itself through send.
            send(object);
        }
    }
    
    public final synchronized void sendRemoveId(Integer id)throws IOException {
        if (connected){
            output.writeByte(61);
            output.writeInt(id);
        }
    }

    public final synchronized void sendItemList(Vector items,int room_id)throws IOException {
        if (connected){
            output.writeByte(63);
            output.writeInt(room_id);
            // The count takes a single byte and is followed by each sprite's id as an int; every
            // item must be a PickupSprite.
            output.writeByte(items.size());
            for (Enumeration e = items.elements();e.hasMoreElements();){
                PickupSprite item = (PickupSprite)e.nextElement();
                output.writeInt(item.getSpriteId());
            }
        }
    }
   
    public final synchronized void sendRoomSave()throws IOException {
        if (connected){
            output.writeByte(64);
            // The board writes its own state after the type byte, and its pieces are then sent
            // again.
            display.writeTo(output);
            display.resendPieces();
        }
    }

}
