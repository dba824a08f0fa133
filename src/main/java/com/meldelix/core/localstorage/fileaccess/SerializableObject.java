package com.meldelix.core.localstorage.fileaccess;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Serializable with hooks around serialization: preSerialize() runs before the object is
 * written, postInflation() after it has been read back.
 */
public abstract class SerializableObject implements Serializable {
  /**
   * Fixed so that saved subclasses still deserialize after edits.
   */
  private static final long serialVersionUID = 1L;

  public abstract void preSerialize();

  public abstract void postInflation();

  /**
   * Serialization finds these private methods by their exact signatures, and a change silently
   * drops the hook. Superclass data is written first, so preSerialize() runs before any subclass
   * field is written.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    preSerialize();
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    postInflation();
  }
}
