package fr.daldetro.exception;

/**
 * Une activité très basique pour afficher une exception.
 */
public abstract class SimpleExceptionActivity extends ExceptionActivity {

	/**
	 * Returns null, so no extra details are supplied.
	 */
	@Override
	public String getMoreDetails() {
		return null;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public boolean isSend() {
		// Always true here; subclasses override this to change it.
		return true;
	}
}
