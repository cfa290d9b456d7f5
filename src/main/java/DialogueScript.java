// Class for dialogue and storyline scripts
public final class DialogueScript {
  // credits text
  public static String[] creditsList = new String[] {
    "Solid Weapon",
    "\u00c0 suivre...",
    "",
    "D\u00e9velopp\u00e9 et \u00e9dit\u00e9 par Brightfield Studio - 100% game juice",
    "",
    "Site Internet",
    "www.studio.example",
    "",
    "Cr\u00e9dits",
    "",
    "Producteur",
    "Sam",
    "R.Q",
    "",
    "Planification",
    "R.Q",
    "Morgan",
    "Sam",
    "Robin",
    "",
    "Infographie",
    "Robin",
    "Lou",
    "",
    "Musique",
    "Dana",
    "",
    "Programmation",
    "Sam",
    "Kim",
    "P.L",
    "",
    "Marketing",
    "Jules",
    "",
    "Contr\u00f4le qualit\u00e9",
    "Testlab"
  }; 
  /**
   * Each element is drawn as its own line: headings such as "Introduction" and "Instructions" are
   * each followed by an empty string, and the story and control paragraphs are single long strings
   * built with compile-time concatenation. Inserting an entry shifts every later line by one
   * position.
   */
  public static String[] introductionText = { 
    "Introduction", "", 
    "L'agent Michael a re\u00e7u pour mission secr\u00e8te d'enqu\u00eater " + 
    "sur la myst\u00e9rieuse explosion de l'institut I4. " + 
    "En se rendant sur place, il d\u00e9couvre des \u00e9nigmes " + 
    "plus complexes les unes que les autres...", 
    "", "Comment jouer", "", 
    "Le joueur doit \u00e9chapper aux ennemis, remplir des missions " + 
    "et d\u00e9jouer l'inf\u00e2me complot.", 
    "", "Instructions", "",
    "1. Utilisez les touches directionnelles ou 2, 4, 6, 8 pour vous d\u00e9placer.", 
    "",
    "2. Appuyez sur le bouton central ou sur 5 pour confirmer.",     
    "",  
    "3. Appuyez sur 0 pour afficher la carte."
  };
  
  /**
   * Lookup is by position, so the order of entries matters. Most slots hold the generic label
   * "Infos objets", and only the tail carries a specific hint. There are 11 entries, so valid
   * indices are 0 to 10.
   */
  static final String[] itemHintsA = new String[] {
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Votre sant\u00e9 augmente d\u2019un niveau",
    "Visez et appuyez sur le bouton central ou sur 5 pour attaquer.",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Votre sant\u00e9 augmente d\u2019un niveau",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau"};

  /**
   * This array has 12 entries, one more than itemHintsA. An index that is valid here, such as 11,
   * is out of range for itemHintsA, so the arrays cannot share one upper bound.
   */
  static final String[] itemHintsB = new String[] {
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Les d\u00e9g\u00e2ts augmentent d\u2019un niveau",
    "Infos objets",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Trouvez l\u2019\u00e9metteur-r\u00e9cepteur",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau"};
  
  /**
   * This is the shortest hint array, with 10 entries and valid indices 0 to 9. Its only
   * non-generic task hint is at the last index.
   */
  static final String[] itemHintsC = new String[] {
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Infos objets",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Votre sant\u00e9 augmente d\u2019un niveau",
    "Trouvez un bloc d'alimentation"
  };
  
  /**
   * The array holds 14 entries. Unlike the other hint arrays, index 0 already carries a specific
   * hint instead of the generic label.
   */
  static final String[] itemHintsD = new String[] {
    "Les d\u00e9g\u00e2ts augmentent d\u2019un niveau",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Infos objets",
    "Les d\u00e9g\u00e2ts augmentent d\u2019un niveau",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Trouvez des informations cruciales",
    "Trouvez des informations cruciales",
    "Trouvez des informations cruciales",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Infos objets"
  };
  
  /**
   * There are 16 entries, the largest hint array. The colour-scheme hints sit at positions 0, 2, 4
   * and 7, and the "spécial" hint repeats at 8, 10, 12 and 15, mixed in with health messages.
   */
  static final String[] schematicHints = new String[] {
    "Trouvez le sch\u00e9ma vert",
    "Infos objets",
    "Trouvez le sch\u00e9ma jaune",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Trouvez le sch\u00e9ma rouge",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Votre sant\u00e9 augmente d\u2019un niveau",
    "Trouvez le sch\u00e9ma violet",
    "Trouvez le sch\u00e9ma sp\u00e9cial",
    "Infos objets",
    "Trouvez le sch\u00e9ma sp\u00e9cial",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Trouvez le sch\u00e9ma sp\u00e9cial",
    "Votre sant\u00e9 r\u00e9cup\u00e8re un niveau",
    "Votre sant\u00e9 augmente d\u2019un niveau",
    "Trouvez le sch\u00e9ma sp\u00e9cial"
  };
  
  /**
   * Each row is a one-element String[] that nextLine() returns whole. Spoken rows begin with a
   * number and a colon before the text, while the final row has no such prefix and states the next
   * objective. The array has 18 rows, so the 19th nextLine() call throws
   * ArrayIndexOutOfBoundsException.
   */
  public final String[][] introDialogue  = new String[][] {
      {"21:N'approchez pas !"},
      {"25:Vous \u00eates un survivant ?"}, 
      {"15:Haha, et maintenant, tu fais quoi ?"}, 
      {"25:Pas un geste !"},
      {"15:Quoi ? Encore un ?"},
      {"25:Je vais tirer !"},
      {"15:D'accord. Comme \u00e7a, je n'aurai " +
       "pas \u00e0 le faire !"},
      {"25:Je l'ai perdu."},
      {"25:\u00c7a va ? Qu'est-ce qui s'est pass\u00e9 ?"},
      {"21:Pas vraiment. Un monstre a essay\u00e9 de me tuer... Cours !"},
      {"25:Du calme. Raconte-moi tout."},
      {"21:Je... Je ne sais pas ! Je ne me rappelle de rien."},
      {"25:Bon. Il te faut du repos."},
      {"25:(Zut ! Comment je vais pouvoir joindre le QG " + 
       "maintenant que mon talkie-walkie est cass\u00e9 ?)"},
      {"25:Tu sais o\u00f9 je peux trouver un appareil de transmission ?" +
      " Je dois contacter l'ext\u00e9rieur."},
      {"21:Il y a un centre de communication en B5."},
      {"25:Super, je te suis !"},
      {"Aller en B5 et localiser la centre de communication."}
  };
  
  /**
   * The trailing comma after the last row is legal in a Java array initializer and adds no
   * element, so the objective text stays the final row.
   */
  public final String[][] ellenDialogue  = new String[][] {
      {"3:Et maintenant ?"},
      {"2:Il faut trouver l'appareil de transmission."},
      {"3:D'accord."},
      {"2:Allons-y."},
      {"3:Attends !"},
      {"3:Jacky !"},
      {"2:C'est qui ?"},
      {"1:Qui \u00eates-vous... ?"},
      {"3:C'est moi, Ellen, la secr\u00e9taire du Dr King."},
      {"1:Ellen... C'est toi !"},
      {"3:Oui, Jacky, attends !"},
      {"1:Oh, Ellen, je ne pense pas pouvoir tenir le coup\u2026"},
      {"3:Non ! "},
      {"1:C'est trop dangereux ici. Tu devrais partir tout de suite..."},
      {"3:Nous allons au centre de communication pour appeler \u00e0 l'aide."},
      {"1:Le centre a \u00e9t\u00e9 d\u00e9truit..."},
      {"1:...mais il doit y avoir un \u00e9metteur-r\u00e9cepteur quelque part."},
      {"3:Ah oui ?"},  
      {"3:Un \u00e9metteur-r\u00e9cepteur ?"},        
      {"3:Celui du local de service ?"},
      {"1:Pr\u00e9cis\u00e9ment."},
      {"3:Allons-y d'abord, ensuite nous reviendrons voir Jacky."},
      {"2:D'accord."},
      {"Aller au local de service, trouver l'\u00e9metteur-r\u00e9cepteur et rejoindre la sortie."},
  };
  
  /**
   * The rows follow the same layout as the other scene scripts: prefixed spoken lines first, then
   * one unprefixed objective row last.
   */
  public final String[][] machineRoomDialogue  = new String[][] {
      {"18:Mince !"},
      {"21:Qu'est-ce qui ne va pas ?"},
      {"18:Bon sang !"},
      {"21:Quoi ?"},
      {"18:L'appareil n'est pas charg\u00e9. \u00c7a ne marche pas."},
      {"21:Qu'est-ce qu'on fait maintenant ?"},
      {"18:(\u00c7a craint...)"},
      {"21:Attends... Il y a une salle des machines pas loin." + 
       " On devrait pouvoir y trouver une source d'alimentation."},
      {"18:Tu aurais d\u00fb le dire plus t\u00f4t !"},
      {"21:(C'est pas de ma faute...)"},
      {"18:Allons-y."},
      {"21:D'accord."},
      {"Aller \u00e0 la salle des machines, trouver un bloc d'alimentation utilisable et ressortir."}
  };
  
  /**
   * Because this and the other scene arrays are instance fields, every DialogueScript object
   * builds its own copies, including the scripts it never selects.
   */
  public final String[][] labDialogue  = new String[][] {
      {"43:J'ai pu parler au QG. Ils vont nous envoyer du renfort imm\u00e9diatement."}, 
      {"44:Chut ! \u00c9coute !"}, 
      {"34:Dr King ! C'est vous..."},
      {"37:C'est ton destin !"}, 
      {"44:Jacky!"},
      {"43:Il est toujours en vie ?"},
      {"37:Fini les combats futiles."}, 
      {"34:Aahhh..."},
      {"37:Tu crois que je vais te laisser t'enfuir " + 
       "et dire \u00e0 tout le monde ce que j'ai fait ?"}, 
      {"37:Repose en paix. J'essaierai de penser \u00e0 toi, haha..."},
      {"44:Non !"},
      {"43:Je dois le sauver !"},
      {"44:Non, le virus fait effet."}, 
      {"43:Le quoi ?"},            
      {"44:Jacky est mort !"},
      {"43:Qu'est-ce que tu dis ? Un virus ?"},  
      {"43:Mais qu'est-ce qui se passe ?"}, 
      {"44:Jacky... Il a \u00e9t\u00e9 transform\u00e9 en zombie. "},
      {"43:Quoi ? Alors tous les zombies sont\u2026"},
      {"44:Oui, ils sont tous des victimes des exp\u00e9riences du Dr King."},  
      {"43:Oh non ! Nous devons trouver des preuves de cette horrible machination."},
      {"R\u00e9colter plus d'informations cruciales sur le complot."}
  };
  
  /**
   * The array has 24 rows, and the last one, without a prefix, is the objective text.
   */
  public final String[][] finaleDialogue  = new String[][] {
      {"20:Tout le monde a \u00e9t\u00e9 contamin\u00e9 !"},
      {"20:Comment est-ce possible ?"},
      {"21:Je voulais aider..."},
      {"20:Quoi ? Alors tu es d\u00e9j\u00e0 au courant\u2026"},
      {"21:Oui."},          
      {"21:Mais je n'ai pas pu les sauver..."},                
      {"26:N'imaginez pas que vous allez pouvoir vous sortir de l\u00e0\u2026 \u00c0 moins que..."},   
      {"20:Qu'est-ce que vous voulez ?"},           
      {"21:\u00c0 moins que quoi ?"},        
      {"26:Vous me le rendez, et je vous laisse partir."},
      {"20:Mais de quoi vous parlez ?"},             
      {"20:Ellen, qu'est-ce que tu as pris au Dr King ?"},            
      {"21:Moi ? J'ai rien pris !"},                 
      {"26:Mon lapin, tu oublies que tu m'as vol\u00e9 ma formule ?"},
      {"21:Non... Je ne l'ai pas vol\u00e9e !"},           
      {"26:Cette formule est le fruit de mes recherches."},
      {"26:Tu veux vraiment que les souris meurent pour rien ?"},
      {"26:J'ai chang\u00e9 le code de base. Vous allez mourir ici."},
      {"20:Le code de base ? Attendez !"},   
      {"21:Il est parti !"},   
      {"20:C'est pas vrai ! Comment on va ouvrir la porte ?"}, 
      {"21:Regarde ! Il y a des sch\u00e9mas de couleur au sol." +
       " \u00c0 quoi servent-ils ?"},
      {"20:Ils doivent avoir un rapport avec le code."},
      {"Trouver les sch\u00e9mas, ouvrir la porte \u00e0 code et rattraper le Dr King."}
  };
  
  /**
   * Unlike the earlier scene scripts, this one has no unprefixed objective row at the end, so
   * every row it returns has a number prefix.
   */
  public final String[][] villainDialogue = new String[][] {
      {"1:Hahaha..."},
      {"2:Qu'est-ce qui vous fait rire ?"},                                
      {"1:On dirait un gosse sans cervelle. Tu n'as pas la moindre id\u00e9e de l'ampleur de ma d\u00e9couverte !"},
      {"2:Quelle d\u00e9couverte ? Vous n'\u00eates rien !"},   
      {"1:Esp\u00e8ce d'imb\u00e9cile ! J'offre \u00e0 l'humanit\u00e9 l'arme de destruction ultime !"},
      {"2:L'arme ultime..."},    
      {"2:Une d\u00e9couverte, mais s\u00fbrement pas un progr\u00e8s !" + 
       " Elle a entra\u00een\u00e9 la mort de tant d'innocents... \u00c7a ne vous semble pas un peu \u00e9go\u00efste ?"},                                                                         
      {"1:Un petit sacrifice \u00e9tait in\u00e9vitable..."},    
      {"2:Foutaises !"},
      {"2:Laissez-moi vous apprendre quelque chose."},
      {"1:Non, c'est toi qui as besoin d'une le\u00e7on !"}
  };

  /**
   * Like villainDialogue, this script ends on a spoken row rather than an objective, which makes
   * it 15 rows long.
   */
  public final String[][] finalDialogue  = new String[][] {
      {"1:Ahhh..."},   
      {"2:\u2026\u2026"},
      {"1:*tousse*"},        
      {"1:J'ai pass\u00e9 toute ma vie \u00e0 d\u00e9velopper l'arme de destruction ultime pour le compte du gouvernement."},
      {"1:Pour la bonne cause, pour faire des hommes des \u00eatres nouveaux, plus forts. Je ne vois pas o\u00f9 est le mal !"},
      {"2:Vous ne l'avez pas fait pour l'humanit\u00e9, mais pour vous !"},
      {"2:Vous vous faites exploiter. Vous n'avez fait qu'encha\u00eener les erreurs !"},
      {"1:*tousse*"},
      {"1:Je dois exploiter l'arme de destruction ultime... Je ne peux pas finir ici !"},          
      {"2:Je ne vous laisserai pas faire !"},        
      {"3:Michael!"},
      {"3:\u00c7a va exploser ! Sortons d'ici !"},       
      {"2:Mais..."}, 
      {"3:Pas de mais ! Tu veux peut-\u00eatre passer \u00e0 la broche !"},
      {"2:D'accord..."}
  };
  
  // dialogue scripts for objectives
  public final String[][] objectivesOne  = new String[][] {
      {"."}, 
      {"Appuyez sur le bouton central ou sur 5 pour " + 
       "activer le m\u00e9canisme et grimper."}, 
      {"Appuyez sur 0 pour afficher la carte et les ordres de mission."},
      {"Allez en B5, la zone violette de la carte."},
      {"B6"}, 
      {"Allez en B5 et trouvez le centre de communication."}                     
  };

  /**
   * Rows are read strictly in order by nextLine(), so each position stands for one step.
   * Placeholder rows of "." or ".." still use up a call and must stay in place to keep later rows
   * aligned.
   */
  public final String[][] objectivesTwo  = new String[][] {
      {"Trouvez l'\u00e9metteur-r\u00e9cepteur et dirigez-vous vers la sortie."}, 
      {"B5"},
      {"Je dois trouver l'\u00e9metteur-r\u00e9cepteur !"},
      {".."}, 
      {".."},
      {"."}, 
      {".."},
      {"Utilisez les touches directionnelles pour pousser la caisse."},
      {".."},
      {".."},
      {".."},
      {".."},
      {".."},
      {"."},
      {"."},
      {"."}
  };
  
  /**
   * The trailing comma after the last row adds no element, so the array has 13 rows.
   */
  public final String[][] objectivesThree  = new String[][] {
      {".."}, 
      {".."}, 
      {".."},
      {".."},
      {"Allez dans la salle des machines et trouvez un bloc d'alimentation utilisable."}, 
      {"B4"}, 
      {"Je n'ai pas trouv\u00e9 le bloc d'alimentation. Je ne peux pas partir !"},
      {".."}, 
      {".."},
      {".."},
      {".."},
      {".."},
      {".."},
  };
  
  /**
   * The row "B3" follows the objective sentence here, as "B5", "B4" and "B2" do in the
   * neighbouring objective scripts.
   */
  public final String[][] objectivesFour  = new String[][] {
      {"."}, 
      {".."},
      {".."},
      {"."}, 
      {".."},
      {".."},
      {"Appuyez sur le bouton central ou sur 5 pour monter ou descendre."},
      {".."}, 
      {"R\u00e9coltez des informations cruciales sur le complot."},
      {"B3"},
      {"Je dois trouver plus d'informations."}
  };
  
  /**
   * The objective, floor label and reminder rows sit at positions 1 to 3, so a caller reading them
   * must first use up the leading ".." row.
   */
  public final String[][] objectivesFive  = new String[][] {
      {".."},
      {"Trouvez les sch\u00e9mas, d\u00e9verrouillez la porte et rattrapez le Dr King."}, 
      {"B2"},
      {"Vous devez trouver tous les sch\u00e9mas !"}, 
      {".."}, 
      {"."},
      {".."},
      {".."}
  };
  
  /**
   * This is the shortest objective script, with 3 rows. The fourth nextLine() call on it throws
   * ArrayIndexOutOfBoundsException.
   */
  public final String[][] objectivesSix  = new String[][] {
      {"Trouvez la sortie !"}, 
      {"B1"},
      {"Vous devez trouver l'appareil de transmission !"}
  };
  
  /**
   * The field holds six labels. It is public static and not final, so any code can replace the
   * array or its contents for every user.
   */
  public static String[] mainMenuItems = {"Lancer la partie", "Continuer", "Aide", 
                                      "Param\u00e8tres", "\u00c0 propos", "Quitter"};
  public static String loadingText = "Chargement...";
  /**
   * This is the position of the row that the next nextLine() call returns. Only nextLine()
   * advances it, and it is never reset or bounds-checked.
   */
  int readIndex = 0;
  /**
   * This field stays null unless a constructor matches its argument. Field initializers run before
   * either constructor body, so the byte constructor also starts from null and index 0.
   */
  String[][] currentScript = null;
  
  /**
   * Picks one of the scene scripts by exact, case-sensitive id; a null sceneId throws
   * NullPointerException. An unrecognised id leaves currentScript null, so a later nextLine()
   * fails.
   */
  public DialogueScript(String sceneId) {
    // These two steps set the same starting state that the field initializers already give, so the
    // string constructor always begins reading at row 0.
    readIndex = 0;
    currentScript = null;
    // The branches are tested in order and the ids are distinct, so at most one assignment runs.
    // "a50" and "a51" pick two different scripts that share one prefix.
    if (sceneId.equals("a00")) {      
      currentScript = introDialogue;
    }
    else if (sceneId.equals("a10")) {      
      currentScript = ellenDialogue;
    }
    else if (sceneId.equals("a20")) {      
      currentScript = machineRoomDialogue;
    }
    else if (sceneId.equals("a30")) {      
      currentScript = labDialogue;
    }
    else if (sceneId.equals("a40")) {      
      currentScript = finaleDialogue;
    }
    else if (sceneId.equals("a50")) {      
      currentScript = villainDialogue;
    }
    else if (sceneId.equals("a51")) {      
      currentScript = finalDialogue;
    }
  }
  
  /**
   * Maps 0 to 5 onto the six objective scripts in order. For example, 3 selects objectivesFour.
   * Any other value, including negatives, falls to the default case and leaves currentScript null.
   */
  public DialogueScript(byte objectiveIndex) {
    switch (objectiveIndex) {
    case 0:
      currentScript = objectivesOne;
      break;
    case 1:
      currentScript = objectivesTwo;
      break;
    case 2:
      currentScript = objectivesThree;
      break;
    case 3:
      currentScript = objectivesFour;
      break;
    case 4:
      currentScript = objectivesFive;
      break;
    case 5:
      currentScript = objectivesSix;
      break;
    // No script is assigned here, so a later nextLine() call throws NullPointerException instead
    // of returning text.
    default:
      break;
    }
  }
  
  // returns the current line of the script and advances to the next one
  public final String[] nextLine() {
    // The post-increment returns the row at the current index and then moves to the next one. For
    // example, the first call returns row 0 and leaves readIndex at 1. The caller receives the row
    // array itself, so changing its element changes the script held by this instance.
    return currentScript[readIndex++];
  }

    /**
     * The field holds the whole background story as one unbroken string, so any line wrapping
     * depends on the code that draws it.
     */
    public static String storyText = "Michael est un agent secret au service du gouvernement. Un jour, il re\u00e7oit pour mission secr\u00e8te d'enqu\u00eater sur la myst\u00e9rieuse explosion survenue \u00e0 l'institut I4, une organisation r\u00e9put\u00e9e pour ses recherches sur les produits biochimiques. Il se rend sur place et d\u00e9couvre que la zone de l'institut a \u00e9t\u00e9 compl\u00e8tement scell\u00e9e et plac\u00e9e sous haute surveillance. La mission risque d'\u00eatre plus compliqu\u00e9e que pr\u00e9vu...";
    /**
     * The array has four entries, and the first two are empty strings that occupy the leading
     * positions.
     */
    public static String[] moreGamesLinks = new String[]{"", "", "D\u00e9couvrez encore plus de jeux\u00a0!", "www.studio.example"};
    /**
     * Names are looked up by position. Only four slots hold a name and the rest are empty strings,
     * so inserting or removing an entry shifts every name after it.
     */
    public static String[] characterNames = new String[]{"", "", "", "", "", "", "Michael", "", "",
                                                          "Jacky", "", "", "","","","","","","",
                                                          "","","","","","","Ellen", "Dr.King"};
    /**
     * These labels for the direction-key settings are public static non-final strings, so any code
     * can reassign them globally.
     */
    public static String directionalControlsLabel = "Commandes directionnelles";
    public static String controlType1Label = "Type 1";
    public static String controlType2Label = "Type 2";
    public static String topLeftLabel = "Haut gauche";
    public static String bottomLeftLabel  = "Bas gauche";
    public static String topRightLabel  = "Haut droite";
    public static String bottomRightLabel  = "Bas droite";
    /**
     * This is the label for the sound effects setting. It sits beside enableSoundPrompt, which
     * asks the same yes-or-no question on its own screen.
     */
    public static String soundEffectsLabel = "Effets audio";
    /**
     * These are the two answer labels for the yes-or-no prompts that follow, such as
     * quitConfirmPrompt and continuePrompt.
     */
    public static String yesLabel = "Oui";
    public static String noLabel = "Non";
    public static String quitConfirmPrompt = "Voulez-vous vraiment quitter ?";
    public static String enableSoundPrompt = "Activer les sons ?";
    /**
     * This text warns that saved records will be erased. The code here only holds the message and
     * performs no deletion itself.
     */
    public static String eraseRecordsPrompt = "Vos records seront effac\u00e9s.";
    public static String continuePrompt = "Continuer ?";
    /**
     * These are the end-of-mission result texts: one for success, one for failure, and a follow-up
     * question about restarting.
     */
    public static String missionCompleteMessage = "Mission accomplie.";
    public static String missionFailedMessage = "Vous avez \u00e9chou\u00e9.";
    public static String restartPrompt = "Red\u00e9marrer ?";
    public static String pressCenterPrompt = "Appuyez sur le bouton central pour commencer.";
    /**
     * The wording differs from the "récupère un niveau" item hints, so a search for one phrasing
     * will not find the other.
     */
    public static String healthRestoredMessage = "Votre sant\u00e9 a \u00e9t\u00e9 r\u00e9tablie";
    /**
     * The array holds six labels, like mainMenuItems. The fourth label starts with a space, unlike
     * its counterpart in mainMenuItems.
     */
    public static String[] pauseMenuItems = {"Reprendre", "Aide", "Param\u00e8tres", 
                                                 " \u00c0 propos", "Menu", "Quitter"};


    // credits text with version
    public static String[] creditsLines = {
      "Solid Weapon", "", 
      "D\u00e9velopp\u00e9 et \u00e9dit\u00e9 par Brightfield Studio - 100% game juice", "",  
      "Site Internet", "www.studio.example", "", 
      "Cr\u00e9dits", "", 
      "Producteur", "Sam", "R.Q", "", 
      "Planification", "R.Q", "Morgan", "Sam", "Robin", "", 
      "Infographie", "Robin", "Lou", "", 
      "Musique", "Dana", "", 
      "Programmation", "Sam", "Kim", "P.L", "", 
      "Marketing", "Jules", "", 
      "Contr\u00f4le qualit\u00e9", "Testlab", "", 
      "Version", "1.0" 
    };
}
