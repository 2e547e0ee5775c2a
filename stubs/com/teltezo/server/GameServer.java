/*
 * Stand-in for the game's server, which this project does not hold. It keeps users, a 2x2 grid of
 * rooms (each a 12x12 board of digits, its pieces and one monster) and the players online, all in
 * memory, and speaks the client's wire protocol, so that every job of the client runs against it
 * on localhost. Start: java -cp target/classes com.teltezo.server.GameServer [port]
 */
package com.teltezo.server;

import com.teltezo.io.xml.XmlParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {

  private static final int GRID = 2;
  private static final int MONSTER = 13;
  private static final String[] BOARDS = {
    "000022220000" + "022222222220" + "021111122220" + "021111122220"
      + "222222223322" + "200222222232" + "200222222232" + "222222222222"
      + "022222222220" + "022222222220" + "022222222220" + "000022220000",
    "000022220000" + "022222222220" + "022220022220" + "022220022220"
      + "222222222222" + "222222222222" + "222222211222" + "222222211222"
      + "022222222220" + "023322222220" + "022222222220" + "000022220000",
    "000022220000" + "022222222220" + "022222222220" + "022233332220"
      + "222222222222" + "222222222222" + "222222222222" + "222211112222"
      + "022222222220" + "022222222220" + "022222222220" + "000022220000",
    "000022220000" + "022222222220" + "022222222220" + "022222222220"
      + "222222222222" + "222200002222" + "222222222222" + "222222222222"
      + "022222222220" + "022222222220" + "022222222220" + "000022220000",
  };

  private final Map<String, User> users = new HashMap<>();
  private final List<Room> rooms = new ArrayList<>();
  private final List<Client> clients = new ArrayList<>();
  private int nextPlayerId = 1000;
  private int nextPieceId = 2000;

  private static final class User {
    String name, password, email;
    int character, colour, score;
  }

  private static final class Piece {
    int id;
    byte type, x, y, value;
    String name;
    int[] items = new int[0];
  }

  private final class Room {
    final int id;
    String board;
    final List<Piece> pieces = new ArrayList<>();

    Room(int id) {
      this.id = id;
      board = BOARDS[id];
    }

    int monsterId() {
      return 500 + id;
    }

    Piece addPiece(int type, int x, int y, int value, String name) {
      Piece piece = new Piece();
      piece.id = nextPieceId++;
      piece.type = (byte) type;
      piece.x = (byte) x;
      piece.y = (byte) y;
      piece.value = (byte) value;
      piece.name = name;
      pieces.add(piece);
      return piece;
    }

    Piece piece(int id) {
      for (Piece piece : pieces) {
        if (piece.id == id) {
          return piece;
        }
      }
      return null;
    }
  }

  private interface Body {
    void write(DataOutputStream out) throws IOException;
  }

  public static void main(String[] args) throws Exception {
    int port;
    if (args.length > 0) {
      port = Integer.parseInt(args[0]);
    } else {
      new XmlParser(GameServer.class.getResource("/html/teltezo.xml"));
      port = XmlParser.elementsById.getAttributes("host").getInt("port");
    }
    new GameServer().serve(new ServerSocket(port));
  }

  private GameServer() {
    for (int i = 0; i < GRID * GRID; i++) {
      rooms.add(new Room(i));
    }
    // From the start in room 0: the crate and then the rock below, and right of the rock, gold.
    rooms.get(0).addPiece(30, 124, 148, 10, "gold");
    rooms.get(0).addPiece(31, 92, 124, 0, "crate");
    rooms.get(0).addPiece(32, 92, 160, 0, "");
    rooms.get(0).addPiece(20, 150, 150, 1, "key");
    rooms.get(1).addPiece(30, 100, 120, 25, "gold");
    rooms.get(2).addPiece(21, 40, 40, 5, "potion");
    addUser("merlin", 10);
    addUser("morgana", 11);
  }

  private void addUser(String name, int character) {
    User user = new User();
    user.name = name;
    user.password = "magic";
    user.email = name + "@example.org";
    user.character = character;
    users.put(name, user);
  }

  private void serve(ServerSocket server) throws IOException {
    System.out.println("stand-in game server on port " + server.getLocalPort());
    Thread pinger = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          return;
        }
        synchronized (this) {
          // Only to players who have joined: a ping hides the login forms' messages.
          for (Client c : clients) {
            if (c.user == null) {
              continue;
            }
            c.send(message(58, out -> {
              out.writeBoolean(true);
              out.writeLong(System.currentTimeMillis());
            }));
          }
        }
      }
    });
    pinger.setDaemon(true);
    pinger.start();
    while (true) {
      Client client = new Client(server.accept());
      synchronized (this) {
        clients.add(client);
      }
      new Thread(client).start();
    }
  }

  private static byte[] message(int type, Body body) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(type);
      body.write(out);
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] board(Room room) {
    return message(55, out -> {
      out.writeInt(room.id);
      out.writeInt(0);
      out.writeByte(room.id % GRID);
      out.writeByte(room.id / GRID);
      out.writeByte(0);
      out.writeUTF(room.board);
    });
  }

  private static byte[] piece(int type, Piece piece) {
    return message(type, out -> {
      out.writeByte(piece.type);
      out.writeInt(piece.id);
      out.writeByte(piece.x);
      out.writeByte(piece.y);
      out.writeByte(piece.value);
      out.writeUTF(piece.name);
    });
  }

  private static byte[] position(int id, int action, int x, int y) {
    return message(56, out -> {
      out.writeShort(id);
      out.writeByte(action);
      out.writeByte(x);
      out.writeByte(y);
    });
  }

  private static byte[] idMessage(int type, int id) {
    return message(type, out -> out.writeInt(id));
  }

  private static byte[] code(int code) {
    return message(63, out -> out.writeByte(code));
  }

  private final class Client implements Runnable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private User user;
    private Room room;
    private int id;
    private byte action = 5;
    private byte x;
    private byte y;

    Client(Socket socket) throws IOException {
      this.socket = socket;
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
    }

    void send(byte[] message) {
      try {
        synchronized (out) {
          out.write(message);
          out.flush();
        }
      } catch (IOException e) {
        log("send failed: " + e.getMessage());
      }
    }

    void log(String text) {
      System.out.println((user == null ? "client" : user.name + " (" + id + ")") + ": " + text);
    }

    byte[] player(boolean own) {
      return message(53, out -> {
        out.writeBoolean(true);
        out.writeByte(user.character);
        out.writeInt(id);
        out.writeUTF(user.name);
        out.writeInt(user.colour);
        out.writeInt(user.score);
        if (own) {
          out.writeUTF(user.email);
        }
      });
    }

    List<Client> others() {
      List<Client> others = new ArrayList<>();
      for (Client c : clients) {
        if (c != this && c.room != null && c.room == room) {
          others.add(c);
        }
      }
      return others;
    }

    void toRoom(byte[] message) {
      send(message);
      for (Client c : others()) {
        c.send(message);
      }
    }

    public void run() {
      try {
        while (true) {
          int type = in.readUnsignedByte();
          synchronized (GameServer.this) {
            handle(type);
          }
        }
      } catch (IOException e) {
        log("disconnected");
      } finally {
        synchronized (GameServer.this) {
          leave();
        }
      }
    }

    private void handle(int type) throws IOException {
      switch (type) {
        case 58:
          in.readBoolean();
          long time = in.readLong();
          send(message(63, o -> {
            o.writeByte(7);
            o.writeShort((int) (System.currentTimeMillis() - time));
          }));
          break;
        case 53: {
          String name = in.readUTF();
          String password = in.readUTF();
          User known = users.get(name);
          log("log in " + name);
          if (known == null) {
            send(code(2));
          } else if (!known.password.equals(password)) {
            send(code(1));
          } else if (isOnline(known)) {
            send(code(4));
          } else {
            join(known);
          }
          break;
        }
        case 57: {
          User added = new User();
          added.name = in.readUTF();
          added.password = in.readUTF();
          added.email = in.readUTF();
          added.character = in.readByte();
          added.colour = in.readInt();
          log("register " + added.name + " as character " + added.character);
          if (users.containsKey(added.name)) {
            send(code(3));
          } else {
            users.put(added.name, added);
            join(added);
          }
          break;
        }
        case 51:
          in.readShort();
          action = in.readByte();
          x = in.readByte();
          y = in.readByte();
          log("action " + action + " at " + (x & 0xff) + "," + (y & 0xff));
          for (Client c : others()) {
            c.send(position(id, action, x, y));
          }
          break;
        case 52: {
          String text = in.readUTF();
          log("says " + text);
          toRoom(message(52, o -> {
            o.writeInt(id);
            o.writeUTF(text);
          }));
          break;
        }
        case 54:
          changeRoom(in.readInt());
          break;
        case 55:
          log("leaves");
          socket.close();
          break;
        case 56:
          log("key " + in.readByte());
          break;
        case 59: {
          Piece piece = room.piece(in.readInt());
          if (piece != null) {
            room.pieces.remove(piece);
            if (piece.type == 30) {
              user.score += piece.value;
            }
            log("picks up piece " + piece.id + ", score " + user.score);
            send(piece(59, piece));
            for (Client c : others()) {
              c.send(idMessage(61, piece.id));
            }
          }
          break;
        }
        case 60: {
          byte pieceType = in.readByte();
          int pieceId = in.readInt();
          byte px = in.readByte();
          byte py = in.readByte();
          byte value = in.readByte();
          String name = in.readUTF();
          Piece piece = room.piece(pieceId);
          if (pieceId == 0) {
            piece = room.addPiece(pieceType, px, py, value, name);
            log("places piece " + piece.id + " of type " + pieceType + " at " + (px & 0xff) + "," + (py & 0xff));
            toRoom(piece(60, piece));
          } else if (piece != null) {
            piece.x = px;
            piece.y = py;
            piece.value = value;
            log("moves piece " + pieceId + " to " + (px & 0xff) + "," + (py & 0xff));
          }
          break;
        }
        case 61: {
          Piece piece = room.piece(in.readInt());
          if (piece != null) {
            room.pieces.remove(piece);
            log("removes piece " + piece.id);
            toRoom(idMessage(61, piece.id));
          }
          break;
        }
        case 63: {
          Piece piece = room.piece(in.readInt());
          int[] items = new int[in.readByte()];
          for (int i = 0; i < items.length; i++) {
            items[i] = in.readInt();
          }
          if (piece != null) {
            piece.items = items;
            log("keeps item list " + Arrays.toString(items) + " with piece " + piece.id);
          }
          break;
        }
        case 64:
          in.readInt();
          in.readInt();
          in.readByte();
          in.readByte();
          in.readByte();
          room.board = in.readUTF();
          log("saves room " + room.id);
          send(code(9));
          break;
        default:
          log("unknown message " + type);
          socket.close();
      }
    }

    private boolean isOnline(User known) {
      for (Client c : clients) {
        if (c.user == known) {
          return true;
        }
      }
      return false;
    }

    private void join(User joining) {
      user = joining;
      id = nextPlayerId++;
      room = rooms.get(0);
      action = 5;
      // A second player starts on open floor beside the first, not on it or against a wall.
      x = (byte) (others().size() % 2 == 0 ? 88 : 128);
      y = 88;
      log("joins room " + room.id);
      send(board(room));
      send(player(true));
      // Right after the player, so that its board loop never sees it at 0,0.
      send(position(id, action, x, y));
      enter();
    }

    /**
     * Sends this room's others, monster, pieces and positions to this client, and this client to
     * the others.
     */
    private void enter() {
      List<Client> others = others();
      for (Client c : others) {
        send(c.player(false));
      }
      send(message(53, o -> {
        o.writeBoolean(false);
        o.writeByte(MONSTER);
        o.writeInt(room.monsterId());
        o.writeByte(40);
        o.writeByte(150);
        o.writeByte(0);
        o.writeUTF("bat");
      }));
      for (Piece piece : room.pieces) {
        send(piece(60, piece));
      }
      for (Client c : others) {
        send(position(c.id, c.action, c.x, c.y));
        c.send(player(false));
        c.send(position(id, action, x, y));
      }
    }

    private void changeRoom(int direction) {
      int column = room.id % GRID;
      int row = room.id / GRID;
      // The client puts its player on the opposite edge of the new room itself.
      switch (direction) {
        case 1:
          row = (row + GRID - 1) % GRID;
          y = (byte) 182;
          break;
        case 2:
          row = (row + 1) % GRID;
          y = -6;
          break;
        case 3:
          column = (column + GRID - 1) % GRID;
          x = (byte) 182;
          break;
        case 4:
          column = (column + 1) % GRID;
          x = -6;
          break;
        default:
          return;
      }
      for (Client c : others()) {
        c.send(idMessage(51, id));
      }
      room = rooms.get(row * GRID + column);
      log("walks to room " + room.id);
      send(board(room));
      enter();
    }

    private void leave() {
      clients.remove(this);
      if (room != null) {
        for (Client c : others()) {
          c.send(idMessage(51, id));
        }
        log("gone");
      }
      room = null;
      user = null;
    }
  }
}
