package pl.bramevex.myconf.update;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask sprawdzający dostępność aktualizacji kongresu.
 * Wynikiem sprawdzenia jest obiekt UpdateResult zawierający informację o ewentualnej dostępnej aktualizacji,
 * a także o aktualnej wersji kongresu.
 */
public class CheckUpdateAT extends AsyncTask<Void, Void, CheckUpdateAT.UpdateResult> {

	/**
	 * Listener do informacji o zakończeniu sprawdzenia
	 */
	public interface OnCheckListener {
		/**
		 * Metoda wywołująca po zakończeniu sprawdzenia
		 * @param updateResult wynik sprawdzenia (informacja o dostępnej aktualizacji, itp.)
 		 */
       void onCheck(UpdateResult updateResult);
	}



	Context ctx = null;
	Delta3UpdateDownloader delta3UpdateDownloader = null;
	OnCheckListener onCheckListener = null;

	/**
	 * Kontruktor klasy
	 * @param context context
	 * @param delta3UpdateDownloader klasa pobierająca informacje o aktualizacjach (wykorzystywana takze przy aktualizacji)
	 * @param onCheckListener listener informacji o zakończeniu sprawdzenia
	 */
	public CheckUpdateAT(Context context,Delta3UpdateDownloader delta3UpdateDownloader, OnCheckListener onCheckListener){
		this.ctx = context;
		this.delta3UpdateDownloader = delta3UpdateDownloader;
		this.onCheckListener = onCheckListener;
	}

	@Override
	protected UpdateResult doInBackground(Void... params) {
		// This is the default result, with no update and no version. It is returned unchanged when
		// the version check throws.
		UpdateResult updateResult = new UpdateResult(false, null);
		try {
			String savedVer = delta3UpdateDownloader.getSavedCongressVersion(ctx);
			String currentVersion = delta3UpdateDownloader.getCurrentCongressVersion(delta3UpdateDownloader.servers, ctx);
			// Trailing whitespace or line breaks from the server would otherwise never equal the
			// saved version.
			currentVersion = currentVersion.trim();
			// Any mismatch counts as an update, including when no version is saved yet. For
			// example, saved "3" and server "3\n" give false, and saved null gives true.
			updateResult.setIsAvailable(savedVer != null && savedVer.equals(currentVersion) ? false : true);
			updateResult.setCurrentVersion(currentVersion);
		} catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
			e.printStackTrace();
		}

		return updateResult;
	}

	@Override
	protected void onPostExecute(UpdateResult updateResult) {
		// This runs on the UI thread after doInBackground. With no listener set, the result is
		// dropped.
		if (onCheckListener != null) {
			onCheckListener.onCheck(updateResult);
		}
	}

	/**
	 * Klasa wynikowa sprawdzenia aktualizacji
	 */
	public static class UpdateResult {
		/**
		 * Dostepnosc aktualizacji
		 */
		boolean isAvailable;
		/**
		 * Aktualna wersja kongresu
		 */
		String currentVersion;

		/**
		 * Czy jest dostępna aktualizacja
		 * @return true - w przypadku dostępnej aktualizacji, false - w przeciwnym przypadku
		 */
		public boolean isAvailable() {
			return isAvailable;
		}

		/**
		 * Ustawienie informacji o dostępnej aktualizacji
		 * @param isAvailable
		 */
		public void setIsAvailable(boolean isAvailable) {
			this.isAvailable = isAvailable;
		}

		/**
		 * Zwraca informację o aktualnej wersji
		 * @return aktualna wersja
		 */
		public String getCurrentVersion() {
			return currentVersion;
		}

		/**
		 * Ustawia informację o aktualnej wersji
		 * @param currentVersion wersja do ustawienia
		 */
		public void setCurrentVersion(String currentVersion) {
			this.currentVersion = currentVersion;
		}

		public UpdateResult(boolean isAvailable, String currentVersion) {
			this.isAvailable = isAvailable;
			this.currentVersion = currentVersion;

		}
	}
}
