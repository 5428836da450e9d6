/*
 * Run as a standalone Java program, it writes ORMLite's table configuration file for every class
 * in CLASSES.
 */
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioUpdate;
import com.apple.fashion.library.operation.SectionDownload;
import com.apple.fashion.library.operation.SectionUpdate;
import com.apple.fashion.library.preview.FolioPreviewRecord;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.Subscription;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * This class writes the ORMLite config file for the database's
 * persisted classes.
 *
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Each persisted class needs an entry here, because a class left out gets no table config in
	 * the generated file. Adding a persisted type therefore means adding it here and running main
	 * again.
	 */
	private static final Class<?>[] CLASSES = {
	  FolioPreviewRecord.class,
	  Folio.class,
	  Article.class,
	  Section.class,		
	  OtherFolioPart.class,
	  SectionDownload.class,
	  FolioDownload.class,
	  FolioUpdate.class,
	  FolioArchive.class,	
	  SectionUpdate.class,
	  Subscription.class    
	};

	public static void main(String[] args) throws Exception {
		// ORMLite builds the config file by reading the persistence annotations of each listed
		// class.
		writeConfigFile("ormlite_config.txt",CLASSES);
	}
}
