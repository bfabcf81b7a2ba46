import java.applet.Applet;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AnLens extends Applet implements Runnable, ImageObserver {
  // number of pixels that make up the lens's mapping
  int pixelCount;

  Frame frame;
  double phase;

  // is the background image ready to be drawn?
  boolean ready = false;

  final String tag = xorDecode("");
  // did this applet verify access from the host computer?
  boolean hostVerified = false;
  
  Image sourceImage;

  // source pixels of the background image
  int[] sourcePixels;

  // rendered pixels representing the lens' current state
  int[] targetPixels;

  // frames since the last garbage collection
  int frameCounter;

  // unused
  double reservedRatio;
  double reservedScale;

  // timing variables; used to manage timing of production of frames
  long lastFrameTime;
  long lastMouseTime;

  // X axis relationship of refraction vs spherical transform
  double ratioX;

  
  // Y axis relationship of refraction vs spherical transform
  double scaleY;

  // distortion factor; determines weight of refractive vs. spherical transformation
  double distortion;

  // X axis relationship of refraction vs spherical transform
  double scaleX;

  // overall height of the applet
  int height;

  // X, Y offsets used when rendering lens
  int offsetX;
  int offsetY;

  // image of the lens, built from the target pixels
  Image lensImage;

  // will the lens follow the mouse cursor
  boolean followMouse;

  // is the image animation enabled
  boolean useAnimatedSource = false;

  int reservedCount;
  
  // lens diameter
  int diameter;

  // lens radius
  int radius;

  // arrays of mapped pixels vs actual pixels
  int[] mapX;
  int[] mapY;

  // mapped href
  URL linkUrl;

  int centerX;
  int centerY;

  // number of frames between garbage collections
  int gcInterval;

  // thread sleep interval in milliseconds
  int sleepMs;

  // source image to distort
  String imageParam;

  // parameter used to control the garbage collector
  String gcIntervalParam;

  // parameter used to control the level of thread priority
  String priorityParam;

  // parameter used to set lens radius
  String radiusParam;

  // parameter used to set the X axis ratio
  String magnifyParam;
  
  // parameter used to set the distortion level  
  String distortionParam;
  
  // parameter used to set the lens magnification
  String magnifyOffsetParam;

  // parameter used to indicate if lens will follow mouse
  String followMouseParam;

  // parameter used to indicate sleep interval between frame updates
  String sleepParam;

  // lens x momentum
  String velocityXParam;

  // lens y momentum
  String velocityYParam;

  // parameter used to control the lens mapping algorithm
  String modeParam;

  MediaTracker tracker;

  // target hyperlink indicator
  boolean useTarget;

  // will the lens use the uniform magnification mapping
  boolean sphericalMode;

  // indicator used to when the lens is being moved by the mouse
  boolean mouseActive;

  // unused
  int reservedWidth;
  int reservedHeight;

  // back buffer graphics context
  Graphics backBufferGraphics;

  // back buffer image
  Image backBuffer;

  // is the background image loaded and ready   
  boolean imageReady = false;

  // used for the background image
  private Image backgroundImage;

  // x and y offsets for the background image
  int backgroundX;
  int backgroundY;

  // unused
  double reservedFactor;
  double reservedWeight;

  // thread priority, used by the thread scheduler, to determine which items get executed first
  int threadPriority;

  // fallback image producer
  anfy producer;

  // real-time image source
  MemoryImageSource animatedSource;

  // unused
  double reservedStep;

  // used to display a warning window if there is no server verification
  Lware infoWindow;

  int reservedIndex;

  // inverse scale factor
  double invScale;
  int reservedLimit;
  
  // lens magnification factor
  double magnification;

  // shows the status message forever
  private final void blinkStatus() {
    for (;;) {
      showStatus(xorDecode(""));
      try {
        Thread.sleep(500L);
      } catch (InterruptedException _ex) {}
    }
  }

  // gives the background image a short time to load and reports whether it is ready
  public synchronized boolean waitForBackground() {
    prepareImage(backgroundImage, this);
    // only an animated lens waits for the background image
    if (useAnimatedSource) {
      for (int i = 0; i < 3; i++) {
        notifyAll();
        Thread.yield();
        try {
          Thread.sleep(100L);
        } catch (InterruptedException _ex) {}
        
      }
      return imageReady;
    } else {
      return false;
    }
  }

  // performs final cleanup and halting of lens
  public void destroy() {

    if (backgroundImage != null) {
      // release background image
      backgroundImage.flush();
    }
    // clear references to the graphics buffers
    backgroundImage = null;
    
    if (backBuffer != null) {
      // release back buffer
      backBuffer.flush();
    }

    backBuffer = null;
    
    if (backBufferGraphics != null)
      backBufferGraphics.dispose();

    backBufferGraphics = null;
   
    // force at least one Garbage Collection operation
    System.gc();
  }

  // renders a single frame
  public final synchronized void renderLens() {

    // place the lens around its current center
    offsetX = centerX - radius;
    offsetY = centerY - radius;

    int count = pixelCount;

    int[] srcPixels;
    int[] destPixels;
    int[] sourceMapX;
    int[] sourceMapY;

    int w;
    int startX;
    int startY;

    // make local copies in order to optimize the run-time
    // performance of the lens
    
    startX = offsetX;
    startY = offsetY;
    destPixels = targetPixels;
    srcPixels = sourcePixels;
    sourceMapX = mapX;
    sourceMapY = mapY;
    w = width;

    // copy each mapped source pixel into the lens buffer
    for (int i = 0; i < count; i++) {
      destPixels[i] = srcPixels[(sourceMapY[i] + startY) * w + (sourceMapX[i] + startX)];
    }
  }

  // Used to retrieve and load an image
  Image loadImage(String s) {

    try {
      return loadImageResource(s);
    } catch (NoSuchMethodError e) {  }

    return loadImageResource(s);
  }

  // attempts to load the specified image
  synchronized Image loadImageResource(String s) {

    Image theImage = null;
    byte imageContent[] = null;
    URL imageURL = null;

    try {
     imageURL = new URL(getDocumentBase(), s);
    } catch (MalformedURLException _ex) {
      return null;
    }
    try {

       int buffSize = 512;
       InputStream inStream = getClass().getResourceAsStream(imageURL.toString());
       if(inStream != null) {
           ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);    
           byte[] buff = new byte[buffSize];
           boolean done = false;
  
           try{
              while(!done){
                 int len = inStream.read(buff, 0, buffSize);
                 if(len != -1){
                    outStream.write(buff, 0, len);
                    outStream.flush();
                 }else{
                    done = true;
                 }
              }
              imageContent = outStream.toByteArray();
              outStream.close();
              inStream.close();
           } catch (IOException ie){
              imageContent = null;
           }
           System.gc();

           if(imageContent != null){ 
              theImage = getToolkit().createImage(imageContent);
              prepareImage(theImage, this);
           }
       }
    } catch (NoSuchMethodError _ex) {
      // ignore
    } catch (SecurityException _secex) {
      // ignore
    }

    if(theImage == null){
	    for(int i = 0; i < 5 ; ) {
        try {
           if((i % 2) == 0) 
               theImage = Toolkit.getDefaultToolkit().getImage(imageURL);
	         else 
               theImage = getImage(imageURL);
           i++;
          
	         MediaTracker mediatracker = new MediaTracker(this);

	         //checking for the image
	         notifyAll();
	         Thread.yield();
	         try{
		          mediatracker.addImage(theImage, 0);
		          mediatracker.waitForID(0);
          }catch (InterruptedException _ex){
            //loading failed
            theImage = null;
          }

	        if(mediatracker.isErrorID(0)){
		          //loading failed
		          theImage = null;
		          continue;
           } else {
		          //loading was completed
              break;
           }
        }catch (NullPointerException _ne){
	           //getImage() threw NullPointerException
	           System.gc();
	      }
  	  }
    }

    if(theImage == null){
	     //the image could not be loaded
	     for(int i = 0; i < 25 ; i++ ){

          // Inform the viewer by filling in the status area with the image name...
          showStatus(xorDecode("") + s + xorDecode(""));
          
		      try {
            Thread.sleep(250L);
  		    } catch(InterruptedException _e){ }
	    }
    }else{
	     //making sure if theImage width was available
	     while(theImage.getWidth(this) < 0){
	        //wait until the image width is known
	        notifyAll();
	        Thread.yield();
	        try{
		        Thread.sleep(100L);
		      } catch (InterruptedException ex) {}
	     }
    }
    
    return theImage;
  }

  // this is the status image observer, It is associated with the mechanism which
  // is used to load backgroundImage

  public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h) {
    // marks the background image ready once a full frame has arrived; always asks for further updates
    if (image == backgroundImage) {
      if (flags == FRAMEBITS) {
        imageReady = true;
      }
      return true;
    } else {
      return true;
    }
  }

  public void init() {
    width = size().width;
    height = size().height;

    toolkit = this.getToolkit();

    statusText = this.getParameter(xorDecode("\036)h.j\0360z="));
    String server = null;
    server = this.getParameter(xorDecode("\0368{,z\037"));
    if(server != null){
      if(server.startsWith(xorDecode("")) == false)
         blinkStatus();
    }else{
      blinkStatus();
    }
    
    String protocol = null;
    String hostname = null;
    String nsLstring = null;

    try{
       protocol = this.getDocumentBase().getProtocol();
    }catch (SecurityException ses){
       protocol = xorDecode("");
    }

    try{
      hostname = this.getDocumentBase().getHost();
    }catch (SecurityException ses){
      hostname = "";
    }

    if(protocol.equalsIgnoreCase(xorDecode("")) || hostname.length() == 0
       || hostname.equalsIgnoreCase(xorDecode("")) || hostname.equals(xorDecode(""))){
        hostVerified = true;
    }else{

      if (hostname.startsWith(xorDecode("")))
          hostname = hostname.substring(4);

      String arrayStr[] = null;
      String ssdmStr = null;
      
      nsLstring = this.getParameter(xorDecode("\0068p)"));

      if((nsLstring != null)  && (nsLstring.equals("") == false) && (nsLstring.length() > 10)   ) {
         int pcount = 1;

         try{
            for(int i= 0; i < nsLstring.length(); i++ ){
               if(nsLstring.charAt(i) == '+')
                  pcount++;
            }
         } catch (StringIndexOutOfBoundsException _ex){}

         int[] endPositions = new int[pcount];

         if(pcount != 1){
          int ik = 0;
          try{
            for(int i= 0; i < nsLstring.length(); i++ ){
               if(nsLstring.charAt(i) == '+'){
                   endPositions[ik] = i;
                   ik++;
               }
            }
          }catch (StringIndexOutOfBoundsException _ex){}
           endPositions[ik] = nsLstring.length();
         }else{
           endPositions[0] =  nsLstring.length();
         }

         arrayStr = new String[pcount];
         int bgPoint = 0;

         for(int i = 0; i < pcount; i++){
           try{
             arrayStr[i] = nsLstring.substring(bgPoint, endPositions[i]);
           }catch (StringIndexOutOfBoundsException _ex){}
           bgPoint = endPositions[i] + 1;
         }

         for(int i = 0; i < pcount; i++){
            int strlen = arrayStr[i].length() - 8;
            byte[] sdmstr1 = new byte[strlen];
            byte[] tkarr = new byte[8];
            arrayStr[i].getBytes(0, strlen, sdmstr1, 0);
            arrayStr[i].getBytes(strlen, strlen + 8, tkarr, 0);

            int j = strlen % 7;
            int diffValue = strlen % 3;
            int ptr = j;
            for (int k = 0; k < strlen; k++) {
              if (sdmstr1[k] >= 48 && sdmstr1[k] <= 57) {
                 sdmstr1[k] = rotateInRange(sdmstr1[k], ptr, 48, 57);
              } else if (sdmstr1[k] >= 65 && sdmstr1[k] <= 90) {
                 sdmstr1[k] = rotateInRange(sdmstr1[k], ptr, 65, 90);
              } else if (sdmstr1[k] >= 97 && sdmstr1[k] <= 122) {
                 sdmstr1[k] = rotateInRange(sdmstr1[k], ptr, 97, 122);
              } else if (sdmstr1[k] == 45) {
                 sdmstr1[k] = 46;
              }else if (sdmstr1[k] == 46) {
                 sdmstr1[k] = 45;
              }
              ptr += diffValue;
              if(ptr > 7)
                ptr = 1;
            }
            int sum = 0;
            int sum_preced = 0;
            for(int k = 0; k < 4; k++){
               tkarr[k] -= (byte)52;
            }
            for(int k = 4; k < 8; k++){
               tkarr[k] -= (byte)55;
            }
            for(int k = 0; k < strlen; k = k + 2){
               sum += sdmstr1[k];
            }
            for(int k = 1; k < strlen; k = k + 2){
               sum_preced += sdmstr1[k];
            }
            String str1 = String.valueOf(sum);
            String str2 = String.valueOf(sum_preced);
            while(str1.length() < 4){
              str1= "0" + str1;
            }
            while(str2.length() < 4){
              str2= "0" + str2;
            }
            byte[] tmpbuff2 = new byte[8];
            str1.getBytes(0, 4, tmpbuff2, 0);
            str2.getBytes(0, 4, tmpbuff2, 4);
            if((new String(tmpbuff2, 0)).equals(new String(   tkarr, 0))){
                 ssdmStr = new String(sdmstr1, 0);
                 if(ssdmStr.startsWith(xorDecode("")) == true)
                  ssdmStr = ssdmStr.substring(4);
 	               if(hostname.equalsIgnoreCase(ssdmStr) == true){
                  hostVerified = true;
              }
            }
         }
       }
    }

    nsLstring = this.getParameter(xorDecode("\0014g1"));

    if((nsLstring != null) && (!nsLstring.equalsIgnoreCase(""))){
      try {
        linkUrl = new URL(getDocumentBase(), nsLstring);
      } catch (MalformedURLException _ex) {
        linkUrl = null;
      }
    }

    if(xorDecode("\0248z").equalsIgnoreCase(this.getParameter(xorDecode("\030.l.~\037:l."))) == true){
          useTarget = true;
    }

    // show the wait cursor on the containing Frame while loading
    Container cparent = getParent();

    while ((cparent instanceof Frame) == false) {
      cparent = cparent.getParent();
    }

    frame = (Frame) cparent;
    frame.setCursor(Frame.WAIT_CURSOR);
   
    // initialize the background image
    nsLstring = this.getParameter(xorDecode("\017<j1x\0372|4{"));
    
    if((nsLstring != null) && (!nsLstring.equalsIgnoreCase(""))){

          backgroundImage = this.loadImage(nsLstring);

          if(backgroundImage != null){

             nsLstring = this.getParameter(xorDecode("\017<j1x\0372|4{\025"));
             if(nsLstring == null) nsLstring = "0";

             backgroundX = Integer.valueOf(nsLstring).intValue();

             nsLstring = this.getParameter(xorDecode("\017<j1x\0372|4{\024"));
             if(nsLstring == null) nsLstring = "0";

             backgroundY = Integer.valueOf(nsLstring).intValue();
          }
    }

    // thread wake interval in milliseconds
    sleepParam = this.getParameter(xorDecode("\0361l?o"));
    if(sleepParam == null) sleepParam = "0";

    sleepMs = Integer.valueOf(sleepParam).intValue();
    
    // source image that the lens will render
    imageParam = this.getParameter(xorDecode("\0040h=z"));
    
    // set lens radius
    radiusParam = this.getParameter(xorDecode("\037<m3j\036"));
    if(radiusParam == null) radiusParam = "0";

    // set X axis ratio
    magnifyParam = this.getParameter(xorDecode("\000<n4v\013$"));
    if(magnifyParam == null) magnifyParam = "0";

    // set distortion level
    distortionParam = this.getParameter(xorDecode("\t4z.p\037)`5q"));
    if(distortionParam == null) distortionParam = "0";

    // set magnification
    magnifyOffsetParam = this.getParameter(xorDecode("\000<n4v\013$f<y\0368}"));
    if(magnifyOffsetParam == null) magnifyOffsetParam = "0";

    // follow mouse mode
    followMouseParam = this.getParameter(xorDecode("\0132e6p\0320f/l\b"));

    // lens x momentum
    velocityXParam = this.getParameter(xorDecode("\0338e5|\004)p\""));
    if(velocityXParam == null) velocityXParam = "0";

    // lens y momentum
    velocityYParam = this.getParameter(xorDecode("\0338e5|\004)p#"));
    if(velocityYParam == null) velocityYParam = "0";

    // lens mapping mode
    modeParam = this.getParameter(xorDecode("\0002m?"));
      
    // will the lens follow the mouse
    if (xorDecode("\0248z").equalsIgnoreCase(followMouseParam)) {
        followMouse = true;
    } else {
        followMouse = false;
    }

    // is the lens to use spherical transform or "geometric" refraction mode
    if (xorDecode("\n8f7z\031/`9").equalsIgnoreCase(modeParam)) {
         sphericalMode = false;
    } else {
         sphericalMode = true;
    }

    // garbage collection interval in frame updates
    gcIntervalParam = this.getParameter(xorDecode("\n>`4k\b/\177;s"));
    if(gcIntervalParam == null) gcIntervalParam = "0";

    // goal priority level for java run-time thread execution
    priorityParam = this.getParameter(xorDecode("\035/`5m\004)p"));
    if(priorityParam == null) priorityParam = "0";

    // parse values, and normalize
    gcInterval = Integer.valueOf(gcIntervalParam).intValue();
    threadPriority = Integer.valueOf(priorityParam).intValue();
    if (gcInterval < 0) {
        gcInterval = 0;
    }
    if (threadPriority > 10) {
        threadPriority = 10;
    } else if (threadPriority < 1) {
        threadPriority = 1;
    }

    // get lens parameters
    radius = Integer.valueOf(radiusParam).intValue();

    // normalize lens radius with respect to the width & height of the window
    if (radius > width/2) {
          radius = width/2;
    }
    if (radius > height/2) {
          radius = height/2;
    } else if (radius < 3) {
          radius = 3;
    }

    // parse the axis ratio and normalize
    ratioX = Double.valueOf(magnifyParam).doubleValue()/10;

    if (ratioX > 2.0) {
          ratioX = 2.0;
    } else if (ratioX < 0.5) {
          ratioX = 0.5;
    }

    // get distortion factor and normalize
    distortion = Double.valueOf(distortionParam).doubleValue()/10;
    
    if (distortion > 4.0) {
            distortion = 4.0;
    } else if (distortion < -4.0) {
            distortion = -4.0;
    }

    // get magnification level and normalize
    magnification = 1+(Double.valueOf(magnifyOffsetParam).doubleValue()/10);
    
    if (magnification > 4.0) {
        magnification = 4.0;
    } else if (magnification < 1.0) {
        magnification = 1.0;
    }

    // lens x momentum
    velocityX = Integer.valueOf(velocityXParam).intValue();

    //lens y momentum
    velocityY = Integer.valueOf(velocityYParam).intValue();

    // normalization of momentum parameters; min  - 0, max - 8
    if (velocityX > 8) {
        velocityX = 8;
    }else if (velocityX < 0) {
        velocityX = 0;
    }

    if (velocityY > 8) {
        velocityY = 8;
    }else if (velocityY < 0) {
        velocityY = 0;
    }

    // create local image buffers
    sourcePixels = new int[width * height];
    
    // get source image
    sourceImage = this.loadImage(imageParam);

    if (sourceImage != null) {
          PixelGrabber pixelgrabber = new PixelGrabber(sourceImage, 0, 0, width, height, sourcePixels, 0,  width);

          try {
              pixelgrabber.grabPixels();
          } catch (InterruptedException _ex) {
          }
          sourceImage.flush();
    }

    System.gc();

    sourceImage = createImage(
          new MemoryImageSource(width, height, sourcePixels, 0, width));
    
    // initialize lens parameters relations between magnification and refraction
    // along X-Y axes. The refraction factor determines the level of "fish-eye" distortion
    if (distortion == 0.0) {

        scaleY = 1.0;
        scaleX = 1.0;
        
    } else if (distortion < 0.0) {

        scaleY = -distortion + 1.0;
        scaleX = 1.0;
        
    } else if (distortion > 0.0) {

        scaleY = 1.0;
        scaleX = distortion + 1.0;
    }

    // initialize the map for the lens
    buildLensMap();

    // lens start position defined below
    centerX = width/2;
    centerY = height/2;

    try {

      createLensImage();
      
    } catch (NoSuchMethodError _nsmex) {

      createLensImage();
    }

    // allocate the back buffers
    backBuffer = createImage(width, height);
    backBufferGraphics = backBuffer.getGraphics();

    // prepare the notice window shown when the host is not verified
    if(hostVerified == false){
       Label lbl = new Label(xorDecode(""));
       infoWindow = new Lware(getAppletContext(), lbl);
       infoWindow.setTitle(xorDecode(""));
       infoWindow.hide();
    }
  }

  void createLensImage() {

      String propver = null;
      
      animatedSource = new MemoryImageSource(diameter, diameter, new DirectColorModel(24, 0xff0000, 65280, 255), targetPixels, 0, diameter);

      try{
         propver = System.getProperty(xorDecode("\007<\177;1\0338{)v\0023"));
      } catch (SecurityException secex){
          propver = xorDecode("");
      }

      
      if(propver.startsWith(xorDecode("\\s9")) == false){
        try {

          animatedSource.setAnimated(true);
          animatedSource.setFullBufferUpdates(true);

          lensImage = createImage(animatedSource);

          animatedSource.newPixels();
          useAnimatedSource = true;
          
        } catch (NoSuchMethodError _nsmex) {

          useAnimatedSource = false;
        }
      }
  
      if (!useAnimatedSource) {

            // create and use the earlier producer
            animatedSource = null;
            producer = new anfy(diameter, diameter, new DirectColorModel(24, 0xff0000, 65280, 255), targetPixels, 0, diameter);

            lensImage = createImage(producer);
      }
  }
  
   // updates the X-Y position of the lens. If the lens hits a boundry, it will bounce.
  public final synchronized void moveLens() {

    // update center of lens with current X-Y momenta
    centerX += velocityX;
    centerY += velocityY;

     // wall collision detection on X axis
    if (centerX < radius) {
          centerX = radius;
          velocityX = -velocityX;

    } else if (centerX > width - radius) {
          centerX = width - radius;
          velocityX = -velocityX;
    }

    // wall collision detection on Y axis
    if (centerY < radius) {
          centerY = radius;
          velocityY = -velocityY;

    } else if (centerY > height - radius) {

          centerY = height - radius;
          velocityY = -velocityY;
    }
  }

  public final boolean mouseDown(Event event, int x, int y) {
    
      if(hostVerified == false) {
         // show the notice window instead of following the link
         infoWindow.show();
         infoWindow.toFront();
         infoWindow.requestFocus();
         return true;
      }    
    
      if (linkUrl != null)
      {
          if (useTarget)
              getAppletContext().showDocument(linkUrl, getParameter(xorDecode("\031<{=z\031")));
          else
              getAppletContext().showDocument(linkUrl);
      }
      
      return true;
  }

  public final boolean mouseEnter(Event event, int x, int y) {
     
      showStatus(statusText);
      return true;
  }

  public final boolean mouseExit(Event event, int x, int y) {
      showStatus("");
      return true;
  }

  // if set, the mouse will control the lens center pointer. The lens momentum resumes 2 seconds after the last mouse move.
  public final synchronized boolean mouseMove(Event event, int x, int y) {

    if (followMouse == true) {
      
      // used to recognize mouse activity
      lastMouseTime = System.currentTimeMillis();
      mouseActive = true;

      if (x > radius) {

          if (x < width - radius) {
              centerX = x;
          } else {
              centerX = width - radius;
          }

      } else {
          centerX = radius;
      }

      if (y > radius) {

          if (y < height - radius) {
              centerY = y;
          } else {
              centerY = height - radius;
          }

      } else {
          centerY = radius;
      }
     }
  
    return true;
  }

  // quick paint routine
  public final void paint(Graphics g) {
    if (backBuffer != null) {
      g.drawImage(backBuffer, 0, 0, this);
    }
  }

  // generates the map of mapped pixels vs source pixels
  public final void buildLensMap() {
    
    double rowMagnification;
    double colMagnification;
    double newX;
    double newY;

    centerX = width;
    centerY = height;

    // lens diameter
    diameter = radius << 1;
     
    // number of pixels that make up the lens's mapping
    pixelCount = diameter * diameter;

       // allocate the target pixel array
    targetPixels = new int[diameter * diameter];
    
     mapX = new int[diameter * diameter];
     mapY = new int[diameter * diameter];
    

    // refraction mapping
    if(sphericalMode == false){
        // iterate row-wise, building X-Y mapping tables
        for (int row = 0; row < diameter; row++) {
            double y = row - radius;

            // index that points to the current row
            int rowIndex = row * diameter;

            // iterate colum-wise, building X-Y mapping tables
            for (int col = 0; col < diameter; col++) {

                double x = col - radius;

                // distance from center of lens
                double distance = Math.sqrt(x * x + y * y);

                // index that points to the current element of mapX, mapY
                int currentIndex = rowIndex + col;

                // outside the lens or at its center: keep the pixel in place
                if (distance > radius || distance == 0) {
                
                    mapX[currentIndex] = col;
                    mapY[currentIndex] = row;
                    
                } else {
                    
                    // angles used to bend the offsets
                    double thetaX = Math.atan(y * ratioX * scaleX / x / scaleY);
                    double thetaY = Math.atan(y * scaleX / (x * ratioX) / scaleY);

                    // create a quadratic factor to increase the lens magnification
                    double relativeDistance = distance / radius;
                    double magnificationFactor = relativeDistance * relativeDistance * radius / magnification;
 
                    // distance used to correct for refraction
                    newX = magnificationFactor * Math.cos(thetaY);
                    newY = magnificationFactor * Math.sin(thetaX);

                    // correct for negative angles
                    if (newX * x < 0.0)
                        newX = -newX;
            
                    // correct for negative angles
                    if (newY * y < 0.0)
                        newY = -newY;

                    // store the mapped source position
                    mapX[currentIndex] = (int) (newX + radius);
                    mapY[currentIndex] = (int) (newY + radius);
                }
            }
        }
        
    } else {

        // initialize the inverse of the current magnification
        invScale = 1.0/magnification;
        
        // start offsets at the top-left corner of the lens
        colMagnification = -radius * invScale;
        rowMagnification = -radius * invScale;
        
        double[] colMagnifyElements = new double[2];

        colMagnifyElements[0] = colMagnification;
        colMagnifyElements[1] = rowMagnification;

        // iterate row-wise, building X-Y mapping tables
        for (int row = 0; row < diameter; row++) {
            double y = row - radius;

            // index that points to the current row
            int rowIndex = row * diameter;

            // iterate colum-wise, building X-Y mapping tables
            for (int col = 0; col < diameter; col++) {

                double x = col - radius;

                // distance from center of lens
                double distance = Math.sqrt(x * x + y * y);

                // index that points to the current element of mapX, mapY
                int currentIndex = rowIndex + col;

                // advance the column offset
                colMagnification += invScale;
                
                if (distance > radius || distance == 0) {

                    mapX[currentIndex] = col;
                    mapY[currentIndex] = row;
                
                } else {
                    
                    // store the mapped source position
                    mapX[currentIndex] = (int) (colMagnification + radius);
                    mapY[currentIndex] = (int) (rowMagnification + radius);
                }
            }

            // advance to the next row and restart the column offset
            colMagnifyElements[1] += invScale;
             
            colMagnification = colMagnifyElements[0];
            rowMagnification = colMagnifyElements[1];
        }
    }
  }

  // draws background image
  public synchronized void drawBackground() {

    if(ready) {

      notifyAll();
      
      while(imageReady == false){
        Thread.yield();
        try{
           Thread.sleep(8L);
        } catch (InterruptedException _ex) {}
      }
      imageReady = false;
    }
    
    //Draw the background image in backBufferGraphics
    backBufferGraphics.drawImage(backgroundImage, backgroundX, backgroundY, this);
  }

  // updates the buffered scanline image
  public final void refreshPixels() {

    try {
      if (useAnimatedSource) {
        animatedSource.newPixels();
        return;
      }

      // otherwise restart production on the fallback producer
      producer.startProduction(producer.getConsumer());

    } catch (NoSuchMethodError _nsmex) {
      return;
    }
  }

  // buffered thread process to drive the lens
  public void run() {

    animThread.setPriority(threadPriority);
    showStatus("");
    System.gc();
    
    // used for timing/flow control in the applet
    lastFrameTime = System.currentTimeMillis();

    // get graphics context for the applet
    Graphics myAppGraphics = getGraphics();

    // check to see if there is a background image
    if (backgroundImage != null) {
        if (ready == false) {
              ready = waitForBackground();
        }
    }

    // if there is an href, enable the hand cursor
    if (linkUrl != null ) {
         frame.setCursor(Frame.HAND_CURSOR);
    } else {
         frame.setCursor(Frame.DEFAULT_CURSOR);
    }

    /*
     *   sequential flow of this method is as follows
     *
     *  loop
     *  |
     *  [1] --> render source image to back buffer
     *  [2] --> move lens within back buffer
     *  [3] --> update buffered lens scanlines
     *  [4] --> push the new lens pixels to the lens image
     *  [5] --> render lens image to back buffer
     *  [6] --> render background image to back buffer
     *  [7] --> render back buffer on to applet's frame
     *  [8] --> apply proper timings/sleeps to threads
     *
     *  until applet is stopped
     */

    while (animThread != null) {

        //  [1] --- render image contained in memory array
        backBufferGraphics.drawImage(sourceImage, 0, 0, this);

        // [2] --- move the lens physically, within the back buffer
        if(mouseActive) {
          
          // if the mouse has not moved for 2.0 seconds, then return to normal
          // mode...
          if ((System.currentTimeMillis() - lastMouseTime) > 2000L) {
             mouseActive = false;
          } 
          
        } else {

             moveLens();
        }

        // [3] --- buffer scanlines within the array that makes up the image of the lens
        renderLens();
 
        frameCounter++;

        // check if it is time to run garbage collection routine
        if (frameCounter == gcInterval) {

          System.gc();
          frameCounter = 0;
        }

        // [4] --- push the new lens pixels to the lens image
        try {
            
          refreshPixels();

        } catch (NoSuchMethodError _nsmex) {
        }

        // [5] --- render lens image to back buffer
        backBufferGraphics.drawImage(lensImage, offsetX, offsetY, this);

        // [6] -- if there is a background image, draw it now
        if (backgroundImage != null) {
            drawBackground();
        }

        // [7] -- render back buffer to applet frame   
        myAppGraphics.drawImage(backBuffer, 0, 0, this);

        // [8] -- pace the animation
        throttleFrame();
    } 
  }
  
  // rotates a character toward the lower end of its character range.
  // If the shift moves a value outside the legal range,
  // the value wraps to the opposite end of the range.
  byte rotateInRange(int possibly_legal_char, int shift_count, int trailing, int leading) {

      if (possibly_legal_char - shift_count >= trailing) {

          return (byte) (possibly_legal_char - shift_count);
      } else {
          return (byte) (leading - (trailing - (possibly_legal_char - shift_count) - 1));
      }
  }

  // main application constructor
  public AnLens() {
  }

  // start the application thread...
  public void start() {
      if (animThread == null) {
        animThread = new Thread(this);
        animThread.start();
      } 
  }

  // halt the application thread and all activity...
  public void stop() {
      if (animThread != null && animThread.isAlive())
        animThread.stop();
      animThread = null;
  }

  // paints the lens's backbuffer
  public final void update(Graphics g) {
      if (backBuffer != null) {
        g.drawImage(backBuffer, 0, 0, this);
      }
  }

  // performs thread timing intervals activity...
  public void throttleFrame() {

    long sleepPeriod;

    Thread.yield();
    toolkit.sync();

    sleepPeriod = 10L - (System.currentTimeMillis() - lastFrameTime);

    // if the application is running too fast then sleep for the remaining period of one frame
    if (sleepPeriod > 0L) {

      try {
        Thread.sleep(sleepPeriod);

      } catch (InterruptedException _e) { }
    } else {

      //  if the application is running too slow, give the thread room to breathe
      try {
          Thread.sleep(1L);
      } catch (InterruptedException _e) { }
    }

    lastFrameTime = System.currentTimeMillis();
    
    // sleep for the configured number of milliseconds
    try {
      Thread.sleep(sleepMs);
    } catch (InterruptedException _e) { }
  }

  // xor key cycle of five characters
  private static String xorDecode(String scrambledString)
  {
        char[] string = scrambledString.toCharArray();
        for(int chIndex = 0, substep = 0, len = string.length; ; chIndex++, substep++)
        {
            if (len == chIndex)
                return new String(string);
            switch(substep)
            {
            case 0:
                string[chIndex] ^= 'm';
                break;

            case 1:
                string[chIndex] ^= ']';
                break;

            case 2:
                string[chIndex] ^= '\t';
                break;

            case 3:
                string[chIndex] ^= 'Z';
                break;

            case 4:
                string[chIndex] ^= '\037';
                substep = -1;
                break;
            }
        }
  }

  double reservedLeft;
  double reservedTop;
  double reservedRight;
  double reservedBottom;
  Toolkit toolkit;
  Thread animThread;
  int width;
  String statusText;
  int velocityX;
  int velocityY;
}
