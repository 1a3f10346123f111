// Stand-in for android-spinnerwheel's OnWheelClickedListener (not served): told when an item of
// the wheel is tapped.
package antistatic.spinnerwheel;

public interface OnWheelClickedListener {
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
