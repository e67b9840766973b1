package colorpicker;

public class ColorPicker {

    /** Implemented by the configure screens whose colours the picker changes. */
    public interface ColorChangeListener {
    }
}
