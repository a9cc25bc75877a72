package app.sysinfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectFileUtils {

	private static void closeQuietly(final Closeable closeable) {

		if (closeable != null) {

			try {

				closeable.close();

			} catch (final IOException ex) {
				// ignored
			}
		}
	}

	/**
	 * Deserializes an object from a file.
	 * If any I/O error occurs, it deletes the file and return null.
	 *
	 * @param file The file to read from.
	 * @param <T> The return type.
	 *
	 * @return The object in file, or {@code null} in case of an I/O error.
	 */

	public static <T> T readObjectFromFile(File file) {

		// A missing file gives null without logging anything.
		if (!file.exists()) {
			return null;
		}

		T result = null;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(file);

			ObjectInputStream in = new ObjectInputStream(fis);

			//noinspection unchecked
			result = (T) in.readObject();

		} catch (ClassNotFoundException | IOException | ClassCastException e) {

			e.printStackTrace();

			// An unreadable or mismatched file is deleted, so later reads return null at once.
			file.delete();
		}
		finally {
			// Runs on both paths and closes the underlying file stream.
			closeQuietly(fis);
		}

		return result;
	}

	/**
	 * Serializes an object to a file.
	 *
	 * @param data The object to be serialized.
	 * @param file The target of the serialization file.
	 * @param <T> The type of the object.
	 *
	 * @return {@code true} If the serialization was successful. {@code false} otherwise.
	 */
	public static <T> boolean writeObjectToFile(T data, File file) {

		FileOutputStream fos = null;
		ObjectOutputStream out;

		try {
			fos = new FileOutputStream(file);

			out = new ObjectOutputStream(fos);
			out.writeObject(data);

			// Closing flushes the object stream's buffer. Without it the file may be left
			// incomplete.
			out.close();

		} catch (IOException e) {

			e.printStackTrace();

			// A partly written file is removed, so a later read does not find truncated data.
			file.delete();

			return false;
		}
		finally {

			// Closing fos again after out.close() is harmless. On failure this is the only close.
			closeQuietly(fos);
		}

		return true;
	}
}
