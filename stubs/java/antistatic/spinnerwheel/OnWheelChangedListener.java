// Stand-in for android-spinnerwheel's OnWheelChangedListener (not served): told when the wheel's
// current item changes.
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
