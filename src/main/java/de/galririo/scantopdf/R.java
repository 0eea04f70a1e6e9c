package de.galririo.scantopdf;

/**
 * R-Klasse – enthält Verweise auf die Ressourcen der App (Strings, Icons etc.).
 */
public final class R {

  private R() {}

  public static final class drawable {

    public static int ic_arrow_back=2131165292;
    public static int ic_folder=2131165299;
    public static int ic_launcher_background=2131165300;
    public static int ic_launcher_foreground=2131165301;
    public static int ic_more_vert=2131165302;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher=2131492864;

    private mipmap() {}
  }

  public static final class plurals {

    public static int file_count=2131558400;
    public static int ocr_missing=2131558401;
    public static int page_count=2131558402;

    private plurals() {}
  }

  public static final class string {

    public static int actions_for=2131623963;
    public static int add_pages=2131623964;
    public static int app_name=2131623968;
    public static int back=2131623969;
    public static int cancel=2131623977;
    public static int delete=2131624000;
    public static int delete_pdf_text=2131624001;
    public static int delete_pdf_title=2131624002;
    public static int done=2131624003;
    public static int err_create_file=2131624005;
    public static int err_delete=2131624006;
    public static int err_file_exists=2131624007;
    public static int err_invalid_page=2131624008;
    public static int err_no_pdf_app=2131624009;
    public static int err_no_share_app=2131624010;
    public static int err_open_file=2131624011;
    public static int err_pages_import=2131624012;
    public static int err_rename=2131624013;
    public static int err_save=2131624014;
    public static int err_scanner_unavailable=2131624015;
    public static int error_generic=2131624016;
    public static int file_name=2131624017;
    public static int files_empty=2131624018;
    public static int info=2131624021;
    public static int info_intro=2131624022;
    public static int info_mlkit=2131624023;
    public static int info_usage=2131624024;
    public static int info_version=2131624025;
    public static int info_website=2131624026;
    public static int no_pages=2131624101;
    public static int no_pages_hint=2131624102;
    public static int no_pdf_viewer=2131624103;
    public static int ok=2131624104;
    public static int open=2131624105;
    public static int open_with=2131624106;
    public static int open_with_menu=2131624107;
    public static int page_n=2131624108;
    public static int pdf_saved=2131624109;
    public static int remove_page=2131624112;
    public static int rename=2131624113;
    public static int reorder_hint=2131624114;
    public static int save=2131624115;
    public static int save_pdf=2131624116;
    public static int save_pdf_count=2131624117;
    public static int saved_in=2131624118;
    public static int saved_pdfs=2131624119;
    public static int scan=2131624120;
    public static int share=2131624123;
    public static int share_pdf=2131624124;
    public static int status_ocr=2131624130;
    public static int status_saving=2131624131;

    private string() {}
  }

  public static final class style {

    public static int Theme_ScanToPDF=2131689742;

    private style() {}
  }

  public static final class xml {

    public static int locales_config=2131820544;

    private xml() {}
  }
}
