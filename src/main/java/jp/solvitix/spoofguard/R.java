package jp.solvitix.spoofguard;

public final class R {
  private R(){}
  public static final class array {
    private array(){}
    public static int action_labels=0x7f030000;
    public static int action_values=0x7f030001;
    public static int mode_labels=0x7f030002;
    public static int mode_values=0x7f030003;
  }
  public static final class color {
    private color(){}
    public static int launcher_bg=0x7f06005f;
  }
  public static final class drawable {
    private drawable(){}
    public static int ic_shield=0x7f080099;
    public static int logo_shield=0x7f08009b;
  }
  public static final class id {
    private id(){}
    public static int btnAdd=0x7f090059;
    public static int btnAllowTab=0x7f09005a;
    public static int btnBlockTab=0x7f09005b;
    public static int btnContactGuard=0x7f09005c;
    public static int btnEnable=0x7f09005d;
    public static int btnHistory=0x7f09005e;
    public static int btnLists=0x7f09005f;
    public static int btnOverlay=0x7f090060;
    public static int btnPerms=0x7f090061;
    public static int btnSettings=0x7f090062;
    public static int btnTest=0x7f090063;
    public static int editTest=0x7f0900a0;
    public static int empty=0x7f0900a5;
    public static int hint=0x7f0900c8;
    public static int list=0x7f0900e3;
    public static int search=0x7f09016e;
    public static int txtContactStatus=0x7f0901d1;
    public static int txtStats=0x7f0901d2;
    public static int txtStatus=0x7f0901d3;
    public static int txtStatusDetail=0x7f0901d4;
    public static int txtTestResult=0x7f0901d5;
  }
  public static final class layout {
    private layout(){}
    public static int activity_contact_guard=0x7f0c001c;
    public static int activity_list=0x7f0c001d;
    public static int activity_lists=0x7f0c001e;
    public static int activity_main=0x7f0c001f;
  }
  public static final class mipmap {
    private mipmap(){}
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
  }
  public static final class string {
    private string(){}
    public static int app_name=0x7f10001c;
  }
  public static final class style {
    private style(){}
    public static int Theme_SpoofGuard=0x7f110294;
  }
  public static final class xml {
    private xml(){}
    public static int settings=0x7f130000;
  }
}
